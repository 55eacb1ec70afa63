/*
 * Wraps one Bluetooth LE device and drives it through a bound BLEBulbService. connectDevice
 * registers this object as a broadcast receiver and binds the service; the connection callback
 * stores the service and asks it to connect. Service broadcasts then arrive in onReceive, which
 * tracks the connection flag, starts subclass characteristic discovery once services are found,
 * and passes intents whose Address extra matches this device to the registered
 * BulbBroadcastReceiver. Read, write and notification calls go straight to the stored service, so
 * they need a completed bind.
 */
package com.beldeza.smartshine.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.List;

public abstract class BLEDevice extends BroadcastReceiver {
    private static final String TAG = "BLEDevice";

    public static final int MAX_SIZE = 11;
    protected static final byte[] CRCPASSWORD = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Must be an Activity: registerReceiver and unregisterReceiver cast it, and the cast in
     * registerReceiver is not caught.
     */
    private Context context;
    protected BluetoothDevice bluetoothDevice;
    /**
     * Filters incoming broadcasts in onReceive; it stays null when the constructor gets a null
     * device, and then nothing is forwarded until setDeviceMacAddress is called.
     */
    private String deviceMacAddress;
    private String deviceName;
    private int id;
    /**
     * Changed only by the connected and disconnected broadcasts in onReceive.
     */
    private boolean isConnected;

    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected and unregisterReceiver; every
     * delegating call below dereferences it.
     */
    protected BLEBulbService bulbService = null;

    public int deviceType;
    public int formFactor;

    /**
     * Non-null once a bind has been started, which makes connectDevice reuse the service instead
     * of binding again; disconnectDevice resets it.
     */
    Intent intentBulbService = null;

    /**
     * Null until setBulbBroadcastReceiver is called; a forward to a null receiver throws and is
     * swallowed by the catch in onReceive.
     */
    private BulbBroadcastReceiver bulbBroadcastReceiver;

    public BLEDevice(Context context, BluetoothDevice bluetoothDevice) {
        super();
        this.context = context;
        this.bluetoothDevice = bluetoothDevice;

        if (this.bluetoothDevice != null) {
            this.deviceName = bluetoothDevice.getName();
            this.deviceMacAddress = bluetoothDevice.getAddress();
        }

        Log.i(TAG, "Constructor deviceMacAddress: " + deviceMacAddress);

        this.bulbBroadcastReceiver = null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setBulbBroadcastReceiver(BulbBroadcastReceiver bulbBroadcastReceiver) {
        this.bulbBroadcastReceiver = bulbBroadcastReceiver;
    }

    /**
     * Broadcast receiver
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String characteristic = intent.getStringExtra(BLEBulbService.SMARTSHINE_CHARACTERISTIC_ID);
        String address = intent.getStringExtra("Address");

        final String action = intent.getAction();

        Log.i(TAG, "action: " + action);
        Log.i(TAG, "address: " + address);


        // These state updates run before the address check below, so they react to these actions
        // whatever address the intent carries.
        if (BLEBulbService.ACTION_GATT_CONNECTED.equals(action)) {
            Log.i(TAG, "ACTION_GATT_CONNECTED");
            isConnected = true;
        } else if (BLEBulbService.ACTION_GATT_DISCONNECTED.equals(action)) {
            Log.i(TAG, "ACTION_GATT_DISCONNECTED");
            isConnected = false;
        } else if (BLEBulbService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            Log.i(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
            discoverCharacteristicsFromService();
        } else if (BLEBulbService.ACTION_DATA_AVAILABLE.equals(action)) {
            Log.i(TAG, "ACTION_DATA_AVAILABLE");
        }

        Log.i(TAG, "deviceMacAddress: " + deviceMacAddress);

        // A missing Address extra makes address.equals throw a NullPointerException, which the
        // catch swallows, so such intents are dropped.
        try {
            // Actions with no branch above, such as the RSSI, connecting and data-written actions
            // in the filter, still reach the listener through this forward.
            if (deviceMacAddress != null && address.equals(deviceMacAddress)) {
                bulbBroadcastReceiver.onReceive(context, intent, address, characteristic);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Called from onReceive when the services-discovered broadcast arrives.
     */
    protected abstract void discoverCharacteristicsFromService();

    /**
     * A null characteristic is only logged; otherwise the read is queued on the service for this
     * device.
     */
    public void readValue(BluetoothGattCharacteristic gattCharacteristic) {
        if (gattCharacteristic == null) {
            Log.w(TAG, "readValue characteristic is null");
            return;
        }

        Log.i(TAG, "readValue characteristic uuid: " + gattCharacteristic.getUuid().toString());

        bulbService.readValue(bluetoothDevice, gattCharacteristic);
    }

    public void writeValue(BluetoothGattCharacteristic gattCharacteristic) {
        if (gattCharacteristic == null) {
            Log.w(TAG, "writeValue characteristic is null");
            return;
        }

        Log.i(TAG, "writeValue characteristic uuid: " + gattCharacteristic.getUuid().toString());

        bulbService.writeValue(bluetoothDevice, gattCharacteristic);
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic gattCharacteristic, boolean enabled) {
        if (gattCharacteristic == null) {
            Log.w(TAG, "setCharacteristicNotification characteristic is null");
            return;
        }

        Log.i(TAG, "setCharacteristicNotification characteristic uuid: " + gattCharacteristic.getUuid().toString());

        bulbService.setCharacteristicNotification(bluetoothDevice, gattCharacteristic, enabled);
    }

    /**
     * The first call, and the first after disconnectDevice, binds the service, and
     * onServiceConnected then connects. Later calls reuse the bound service and connect directly.
     * The receiver is registered on every call.
     */
    public void connectDevice() {
        try {
            Log.i(TAG, "connectDevice, " + intentBulbService);
            registerReceiver();

            if (intentBulbService == null) {
                intentBulbService = new Intent(context, BLEBulbService.class);
                context.bindService(intentBulbService, serviceConnection, Activity.BIND_AUTO_CREATE);
            } else {
                Log.i(TAG, "bulbService: " + bulbService);
                // bulbService is null while a bind is still pending or after unregisterReceiver
                // cleared it, and then this call only registers the receiver.
                if (bulbService != null) {
                    bulbService.connect(bluetoothDevice);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * unregisterReceiver also disconnects the device and clears bulbService before the unbind; if
     * unbindService throws, intentBulbService stays set and the next connectDevice takes the reuse
     * branch.
     */
    public void disconnectDevice() {
        try {
            Log.i(TAG, "disconnectDevice");
            unregisterReceiver();
            context.unbindService(serviceConnection);
            intentBulbService = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Code to manage BLEBulbService lifecycle.
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            try {
                Log.i(TAG, "onServiceConnected() " + bluetoothDevice.getAddress());
                // The cast requires a binder returned by BLEBulbService in this process.
                bulbService = ((BLEBulbService.LocalBinder) service).getService();
                bulbService.connect(bluetoothDevice);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            try {
                Log.i(TAG, "onServiceDisconnected() " + bluetoothDevice.getAddress());
                bulbService.disconnect(bluetoothDevice);
                bulbService = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Requires bulbService to be set, that is, a completed bind.
     */
    public List<BluetoothGattService> getBLEGattServices() {
        return bulbService.getSupportedGattServices(bluetoothDevice);
    }

    public void registerReceiver() {
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver.
        ContextCompat.registerReceiver((Activity) context, this, prepareIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void unregisterReceiver() {
        // If this object is not registered, the unregister call throws and the disconnect and
        // reset below are skipped.
        try {
            ((Activity) context).unregisterReceiver(this);
            bulbService.disconnect(bluetoothDevice);
            bulbService = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seven actions are subscribed, but onReceive handles only four explicitly; the rest are only
     * forwarded.
     */
    protected IntentFilter prepareIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BLEBulbService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BLEBulbService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BLEBulbService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BLEBulbService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BLEBulbService.ACTION_GAT_RSSI);
        intentFilter.addAction(BLEBulbService.ACTION_GATT_CONNECTING);
        intentFilter.addAction(BLEBulbService.ACTION_DATA_WRITTEN);

        return intentFilter;
    }

    /**
     * dest must hold length + 1 bytes: dest[0] takes the checksum k, and each source byte is XORed
     * with k, so {a, b, c} becomes {k, a^k, b^k, c^k}.
     */
    public void encodeArray(byte length, byte[] dest, byte[] src){
        byte checksum = crc_checksum(length, src);
        dest[0] = checksum;

        for (int i = 0; i < length; i++){
            dest[i + 1] = (byte) (src[i] ^ checksum);
        }

    }

    /**
     * Undoes encodeArray by XORing each byte after src[0] with src[0], then reports whether the
     * recomputed checksum equals src[0].
     */
    public boolean decodeArray(byte length, byte[] src, byte[] dest){
        for (int i = 0; i < length; i++){
            dest[i] = (byte) (src[0] ^ src[i + 1]);
        }
        return crc_checksum(length, dest) == src[0];
    }

    private byte crc_checksum(byte length, byte[] data) {
        byte crc = 0;

        for (int j = 0; j < length; j++) {
            byte value = data[j];
            for (int i = 0; i < 8; i++) {
                crc ^= CRCPASSWORD[i];
            }
        }

        return crc;
    }

    /**
     * 获取系统时间
     *
     * @return 当前系统时间
     */
    protected byte[] getSystemTime() {
        // Seven bytes: year low byte, year high byte, then month, day, hour, minute and second,
        // each in one byte.
        byte[] time = new byte[7];
        Calendar cal = Calendar.getInstance();
        time[0] = (byte) (cal.get(Calendar.YEAR) & 0xff);
        time[1] = (byte) (cal.get(Calendar.YEAR) >> 8 & 0xff);
        // Calendar.MONTH counts from 0, so January is stored as 1.
        time[2] = (byte) (cal.get(Calendar.MONTH) + 1 & 0xff);
        time[3] = (byte) (cal.get(Calendar.DAY_OF_MONTH) & 0xff);
        time[4] = (byte) (cal.get(Calendar.HOUR_OF_DAY) & 0xff);
        time[5] = (byte) (cal.get(Calendar.MINUTE) & 0xff);
        time[6] = (byte) (cal.get(Calendar.SECOND) & 0xff);
        Log.i(TAG, "SystemTime cal: " + Tools.byte2Hex(time));

        return time;
    }

    /**
     * Receives only intents whose Address extra matches this device, along with that address and
     * the characteristic extra.
     */
    public interface BulbBroadcastReceiver {
        public void onReceive(Context context, Intent intent, String address, String characteristic);
    }

    public abstract void sendGroupID();

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    public void setDeviceMacAddress(String deviceMacAddress) {
        this.deviceMacAddress = deviceMacAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public void setFormFactor(int formFactor){
        this.formFactor = formFactor;
    }

    public int getFormFactor(){
        return formFactor;
    }
}
