package com.beldeza.smartshine.scenes;

import android.content.Context;

import com.beldeza.smartshine.ble.BeldezaBulbDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A connected bulb for these tests: it records the commands the screens send to it instead of
 * writing them to a GATT.
 */
class RecordingBulb extends BeldezaBulbDevice {
    final List<Integer> colors = new CopyOnWriteArrayList<>();
    final List<String> commands = new CopyOnWriteArrayList<>();

    RecordingBulb(Context context, String address) {
        super(context, null, 0);
        setDeviceMacAddress(address);
    }

    @Override
    public void sendBulbColor(int color, int white) {
        colors.add(color);
    }

    @Override
    public void sendReadCurrentColor() {
    }

    @Override
    public void sendPowerFailure() {
        commands.add("power failure");
    }

    @Override
    public void sendPowerOpposite() {
        commands.add("power opposite");
    }
}
