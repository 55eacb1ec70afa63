/*
 * Test helpers that play the bulb's side of a GATT connection. offerService builds a primary
 * service with the command characteristic and any extra characteristics, and makes it discoverable
 * on the device's first GATT. recordWrites puts a recording callback in front of the phone's own
 * callback. The device must already have opened a GATT before offerService runs, and the phone's
 * callback must already be set before recordWrites wraps it.
 */
package com.beldeza.smartshine;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.beldeza.smartshine.ble.BeldezaBulbDevice;

import java.util.List;

/**
 * The bulb's side of the phone's GATT connection in the tests, on Robolectric's Bluetooth shadows.
 */
public final class BulbGatt {

    /**
     * The class only has static helpers, so it is never instantiated.
     */
    private BulbGatt() {
    }

    /**
     * The device's first GATT, offering the SmartShine service with its command characteristic
     * and any others given.
     */
    public static BluetoothGatt offerService(BluetoothDevice device, BluetoothGattCharacteristic... others) {
        // Always takes the first GATT, even after reconnects. If no GATT has been opened yet,
        // get(0) throws.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(BeldezaBulbDevice.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BeldezaBulbDevice.COMMAND_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (BluetoothGattCharacteristic other : others) {
            service.addCharacteristic(other);
        }
        // Service discovery started by the phone then finds this service and its characteristics.
        shadowOf(gatt).addDiscoverableService(service);
        return gatt;
    }

    /**
     * Keeps a copy of each value the phone writes into written; every callback still reaches the
     * phone.
     */
    public static void recordWrites(BluetoothGatt gatt, final List<byte[]> written) {
        // The phone's callback is read before it is replaced, so the wrapper can forward to it and
        // not to itself.
        final BluetoothGattCallback phone = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Cloning keeps the recorded bytes unchanged even if the characteristic's value
                // array is later changed or reused.
                written.add(c.getValue().clone());
                phone.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                phone.onCharacteristicRead(g, c, status);
            }
        });
    }
}
