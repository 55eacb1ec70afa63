package com.beldeza.smartshine.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;

import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.database.DataSource;
import com.beldeza.smartshine.vos.BulbTimer;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * One SmartShine bulb. It keeps the bulb's last known colour (signed bytes, read through
 * Util.getValue), its on and off timers and its effect state, and turns every command into a
 * payload of at most MAX_SIZE bytes, encoded with encodeArray and written to the command
 * characteristic. sendReadCurrentColor reads the colour characteristic; the answer updates the
 * channels and the bulb's database row.
 *
 * GATT allows one operation at a time, so commands wait in a queue: the next one goes out when
 * this bulb's ACTION_DATA_WRITTEN arrives, or when the write in flight is older than
 * OPERATION_TIMEOUT_MS.
 */
public class BeldezaBulbDevice extends BLEDevice {
    private static final String TAG = "BeldezaBulbDevice";

    // The bulb's GATT layout: one service holding a write-only command characteristic and a
    // readable colour characteristic.
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND_CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID COLOR_CHARACTERISTIC_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    // First byte of every plain payload, before encodeArray.
    public static final byte CMD_COLOR = 0x01;          // alpha/white, R, G, B
    public static final byte CMD_POWER = 0x02;          // 1 on, 0 off
    public static final byte CMD_EFFECT = 0x03;         // offset, effect data chunk
    public static final byte CMD_EFFECT_RED = 0x04;     // offset, red rows chunk
    public static final byte CMD_EFFECT_GREEN = 0x05;   // offset, green rows chunk
    public static final byte CMD_EFFECT_BLUE = 0x06;    // offset, blue rows chunk
    public static final byte CMD_CLOCK = 0x07;          // the 7 bytes of getSystemTime
    public static final byte CMD_TIMER = 0x08;          // which, state, mode, hours, minutes, duration high, low
    public static final byte CMD_POWER_FAILURE = 0x09;
    public static final byte CMD_POWER_OPPOSITE = 0x0A;
    public static final byte CMD_GROUP_ID = 0x0B;       // group id, 4 bytes big-endian

    public static final byte TIMER_ON = 0x00;
    public static final byte TIMER_OFF = 0x01;

    // Leading colour byte for colour mode; updateGroupColor stores the same value for groups.
    public static final byte ALPHA_COLOR = (byte) 0xD0;

    // The colour characteristic holds encodeArray(alpha, R, G, B).
    public static final int COLOR_LENGTH = 4;

    static final long OPERATION_TIMEOUT_MS = 500;

    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic colorCharacteristic;

    private byte alpha;
    private byte red;
    private byte green;
    private byte blue;

    // Both timers start off, so a new bulb can be inserted before any timer is set.
    private BulbTimer bulbTimerOn = new BulbTimer(1, 0, 0, 0, false);
    private BulbTimer bulbTimerOff = new BulbTimer(1, 0, 0, 6, false);

    private boolean isTurnedOn;
    private boolean effectRunning;

    // Queued operations: a byte[] is an encoded write, READ_COLOR a read of the colour.
    private static final Object READ_COLOR = new Object();
    private final LinkedList<Object> pendingOperations = new LinkedList<>();
    private boolean operationInFlight;
    private long operationStartedAt;

    public BeldezaBulbDevice(Context context, BluetoothDevice bluetoothDevice, int deviceType) {
        super(context, bluetoothDevice);
        this.deviceType = deviceType;
    }

    /**
     * BLEDevice.onReceive changes the connection state for a broadcast of any address, so only
     * this bulb's broadcasts are passed on. A finished write sends the next queued command.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String address = intent.getStringExtra("Address");
        if (address == null || !address.equals(getDeviceMacAddress())) {
            return;
        }

        super.onReceive(context, intent);

        String action = intent.getAction();
        if (BLEBulbService.ACTION_DATA_WRITTEN.equals(action)) {
            nextOperation();
        } else if (BLEBulbService.ACTION_DATA_AVAILABLE.equals(action)) {
            String characteristic = intent.getStringExtra(BLEBulbService.SMARTSHINE_CHARACTERISTIC_ID);
            if (COLOR_CHARACTERISTIC_UUID.toString().equals(characteristic)) {
                onColorRead(intent.getByteArrayExtra(BLEBulbService.EXTRA_DATA));
            }
        } else if (BLEBulbService.ACTION_GATT_DISCONNECTED.equals(action)) {
            synchronized (this) {
                pendingOperations.clear();
                operationInFlight = false;
            }
        }
    }

    /**
     * Finds the bulb's service among the discovered ones and keeps its two characteristics. A bulb
     * without that service keeps none, and its commands are dropped with a log line.
     */
    @Override
    protected void discoverCharacteristicsFromService() {
        if (bulbService == null) {
            Log.w(TAG, "discoverCharacteristicsFromService: service not bound");
            return;
        }
        List<BluetoothGattService> services = getBLEGattServices();
        if (services == null) {
            Log.w(TAG, "discoverCharacteristicsFromService: no gatt for " + getDeviceMacAddress());
            return;
        }
        for (BluetoothGattService service : services) {
            if (SERVICE_UUID.equals(service.getUuid())) {
                commandCharacteristic = service.getCharacteristic(COMMAND_CHARACTERISTIC_UUID);
                colorCharacteristic = service.getCharacteristic(COLOR_CHARACTERISTIC_UUID);
                Log.i(TAG, "discovered command: " + (commandCharacteristic != null)
                        + ", color: " + (colorCharacteristic != null));
                synchronized (this) {
                    pendingOperations.clear();
                    operationInFlight = false;
                }
                return;
            }
        }
        Log.w(TAG, "discoverCharacteristicsFromService: no SmartShine service on " + getDeviceMacAddress());
    }

    //Commands==============================================

    /**
     * Sends the colour's R, G and B after a leading byte: ALPHA_COLOR when white is 0, otherwise
     * the white level (1..255). The colour's own alpha is dropped.
     */
    public void sendBulbColor(int color, int white) {
        byte lead = white == 0 ? ALPHA_COLOR : (byte) white;
        sendCommand(CMD_COLOR, lead, (byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color));
    }

    /**
     * Asks the bulb for its colour; the answer arrives as ACTION_DATA_AVAILABLE (see onColorRead).
     */
    public void sendReadCurrentColor() {
        if (!isReady(colorCharacteristic)) {
            return;
        }
        enqueue(READ_COLOR);
    }

    public void turnOn() {
        sendCommand(CMD_POWER, (byte) 1);
        isTurnedOn = true;
    }

    public void turnOff() {
        sendCommand(CMD_POWER, (byte) 0);
        isTurnedOn = false;
    }

    /**
     * Sends the effect's data (see Util.getEffectsData); "No Effects" data stops a running effect.
     */
    public void setEffect(byte[] data, String name) {
        Log.i(TAG, "setEffect " + name + ": " + Tools.byte2Hex(data));
        sendChunks(CMD_EFFECT, data);
    }

    /**
     * The red values of the effect's steps, sent before setEffect.
     */
    public void setRValue(byte[] rows) {
        sendChunks(CMD_EFFECT_RED, rows);
    }

    public void setGValue(byte[] rows) {
        sendChunks(CMD_EFFECT_GREEN, rows);
    }

    public void setBValue(byte[] rows) {
        sendChunks(CMD_EFFECT_BLUE, rows);
    }

    /**
     * Sets the bulb's clock from the phone, then sends both timers. Hours and minutes are a time
     * of day on that clock; the duration (seconds) goes as two bytes, high first.
     */
    public void sendTimers(BulbTimer on, BulbTimer off) {
        if (!isReady(commandCharacteristic)) {
            return;
        }
        byte[] time = getSystemTime();
        byte[] clock = new byte[time.length + 1];
        clock[0] = CMD_CLOCK;
        System.arraycopy(time, 0, clock, 1, time.length);
        enqueueCommand(clock);
        enqueueCommand(timerPayload(TIMER_ON, on));
        enqueueCommand(timerPayload(TIMER_OFF, off));
    }

    private byte[] timerPayload(byte which, BulbTimer timer) {
        int duration = timer.getDuration();
        return new byte[]{CMD_TIMER, which, (byte) (timer.isState() ? 1 : 0), (byte) timer.getMode(),
                (byte) timer.getHours(), (byte) timer.getMinutes(), (byte) (duration >> 8), (byte) duration};
    }

    public void sendPowerFailure() {
        sendCommand(CMD_POWER_FAILURE);
    }

    public void sendPowerOpposite() {
        sendCommand(CMD_POWER_OPPOSITE);
    }

    /**
     * Tells the bulb the id of the group it belongs to (the newest one when it is in several), or
     * 0 when it is in none.
     */
    @Override
    public void sendGroupID() {
        int groupId = 0;
        for (BulbsGroup group : BeldezaApp.mapConnectedGroups.values()) {
            for (BeldezaBulbDevice member : group.getListDevices()) {
                if (member.getDeviceMacAddress() != null && member.getDeviceMacAddress().equals(getDeviceMacAddress())
                        && group.getId() > groupId) {
                    groupId = group.getId();
                }
            }
        }
        sendCommand(CMD_GROUP_ID, (byte) (groupId >> 24), (byte) (groupId >> 16), (byte) (groupId >> 8), (byte) groupId);
    }

    //Sending===============================================

    private void sendCommand(byte command, byte... args) {
        if (!isReady(commandCharacteristic)) {
            return;
        }
        byte[] payload = new byte[args.length + 1];
        payload[0] = command;
        System.arraycopy(args, 0, payload, 1, args.length);
        enqueueCommand(payload);
    }

    /**
     * Data longer than one payload goes as several writes of [command, offset, up to MAX_SIZE - 2
     * bytes]; the offset tells the bulb where the chunk belongs.
     */
    private void sendChunks(byte command, byte[] data) {
        if (data == null || !isReady(commandCharacteristic)) {
            return;
        }
        int chunk = MAX_SIZE - 2;
        int offset = 0;
        do {
            int length = Math.min(chunk, data.length - offset);
            byte[] payload = new byte[length + 2];
            payload[0] = command;
            payload[1] = (byte) offset;
            System.arraycopy(data, offset, payload, 2, length);
            enqueueCommand(payload);
            offset += length;
        } while (offset < data.length);
    }

    private void enqueueCommand(byte[] payload) {
        byte[] encoded = new byte[payload.length + 1];
        encodeArray((byte) payload.length, encoded, payload);
        Log.i(TAG, "command " + Tools.byte2Hex(payload) + " -> " + Tools.byte2Hex(encoded));
        enqueue(encoded);
    }

    private boolean isReady(BluetoothGattCharacteristic characteristic) {
        if (bulbService == null || characteristic == null) {
            Log.w(TAG, getDeviceMacAddress() + " not ready, command dropped");
            return false;
        }
        return true;
    }

    private synchronized void enqueue(Object operation) {
        pendingOperations.add(operation);
        if (!operationInFlight || SystemClock.uptimeMillis() - operationStartedAt > OPERATION_TIMEOUT_MS) {
            nextOperation();
        }
    }

    /**
     * Sends queued reads at once and the next write, which then holds the queue until its
     * ACTION_DATA_WRITTEN. A read holds nothing: an unanswered read would otherwise block every
     * later command.
     */
    private synchronized void nextOperation() {
        operationInFlight = false;
        if (bulbService == null) {
            // Unbound meanwhile: nothing queued can reach the bulb.
            pendingOperations.clear();
            return;
        }
        Object operation;
        while ((operation = pendingOperations.poll()) != null) {
            if (operation == READ_COLOR) {
                readValue(colorCharacteristic);
            } else {
                operationInFlight = true;
                operationStartedAt = SystemClock.uptimeMillis();
                commandCharacteristic.setValue((byte[]) operation);
                writeValue(commandCharacteristic);
                return;
            }
        }
    }

    /**
     * The colour answer is encodeArray(alpha, R, G, B). A short answer or a bad checksum changes
     * nothing; otherwise the channels are kept and saved to the bulb's row.
     */
    private void onColorRead(byte[] data) {
        byte[] plain = new byte[COLOR_LENGTH];
        if (data == null || data.length < COLOR_LENGTH + 1 || !decodeArray((byte) COLOR_LENGTH, data, plain)) {
            Log.w(TAG, "bad colour answer: " + Tools.byte2Hex(data));
            return;
        }
        setAlpha(plain[0]);
        setRed(plain[1]);
        setGreen(plain[2]);
        setBlue(plain[3]);
        Log.i(TAG, "colour read: " + Tools.byte2Hex(plain));
        try {
            DataSource dataSource = new DataSource(getContext());
            dataSource.open();
            dataSource.updateBulbColor(this);
            dataSource.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //State=================================================

    public int getAlpha() {
        return alpha;
    }

    /**
     * Keeps the low byte, so 0xD0 and -48 store the same value.
     */
    public void setAlpha(int alpha) {
        this.alpha = (byte) alpha;
    }

    public int getRed() {
        return red;
    }

    public void setRed(int red) {
        this.red = (byte) red;
    }

    public int getGreen() {
        return green;
    }

    public void setGreen(int green) {
        this.green = (byte) green;
    }

    public int getBlue() {
        return blue;
    }

    public void setBlue(int blue) {
        this.blue = (byte) blue;
    }

    public BulbTimer getBulbTimerOn() {
        return bulbTimerOn;
    }

    public void setBulbTimerOn(BulbTimer bulbTimerOn) {
        this.bulbTimerOn = bulbTimerOn;
    }

    public BulbTimer getBulbTimerOff() {
        return bulbTimerOff;
    }

    public void setBulbTimerOff(BulbTimer bulbTimerOff) {
        this.bulbTimerOff = bulbTimerOff;
    }

    public boolean isTurnedOn() {
        return isTurnedOn;
    }

    public void setIsTurnedOn(boolean isTurnedOn) {
        this.isTurnedOn = isTurnedOn;
    }

    public boolean isEffectRunning() {
        return effectRunning;
    }

    public void setEffectRunning(boolean effectRunning) {
        this.effectRunning = effectRunning;
    }
}
