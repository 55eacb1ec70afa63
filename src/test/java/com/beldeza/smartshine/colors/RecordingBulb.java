package com.beldeza.smartshine.colors;

import android.content.Context;

import com.beldeza.smartshine.ble.BeldezaBulbDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * A connected bulb for the colour tests: it keeps each colour the screens send it.
 */
class RecordingBulb extends BeldezaBulbDevice {

    final List<Integer> sentColors = new ArrayList<>();

    RecordingBulb(Context context, String address) {
        super(context, null, 0);
        setDeviceMacAddress(address);
    }

    @Override
    public void sendBulbColor(int color, int white) {
        sentColors.add(color);
        super.sendBulbColor(color, white);
    }

    int lastColor() {
        return sentColors.get(sentColors.size() - 1);
    }
}
