/*
 * Tests BeldezaBulbDevice against a simulated bulb. setUp grants Bluetooth permission and creates
 * BLEBulbService, so binding to it returns this instance. connect opens the connection, offers the
 * service with a readable colour characteristic, records writes and reports the connection as up.
 * The tests decode the recorded writes to check the command bytes, and use answerColour to feed
 * colour reads back to the phone.
 */
package com.beldeza.smartshine.ble;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;

import com.beldeza.smartshine.BulbGatt;
import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.database.DataSource;
import com.beldeza.smartshine.vos.BulbTimer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The bulb is played here: a GATT with the SmartShine service that records every write and
 * answers colour reads.
 */
@RunWith(RobolectricTestRunner.class)
public class BeldezaBulbDeviceTest {

    private Application app;
    private Activity activity;
    private ServiceController<BLEBulbService> serviceController;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic colour;
    /**
     * Collects every written value in order for the whole test. The callback installed by
     * recordWrites adds to it.
     */
    private final List<byte[]> written = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        serviceController = Robolectric.buildService(BLEBulbService.class).create();
        BLEBulbService service = serviceController.get();
        // Makes bindService for BLEBulbService return the binder of the service created above, so
        // bulbs bind to that instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BLEBulbService.class), service.onBind(null));
        // The map is static and outlives a test, so it is cleared both before and after each test.
        BeldezaApp.mapConnectedBulbs.clear();
    }

    @After
    public void tearDown() {
        BeldezaApp.mapConnectedBulbs.clear();
        serviceController.destroy();
    }

    /** Binds the service, lets the bulb accept the connection and offer its service. */
    private BeldezaBulbDevice connect(String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        BeldezaBulbDevice bulb = new BeldezaBulbDevice(activity, device, 0);
        bulb.connectDevice();
        // Runs the queued main-looper work first, so the device has opened the GATT that
        // offerService takes.
        shadowOf(getMainLooper()).idle();

        colour = new BluetoothGattCharacteristic(BeldezaBulbDevice.COLOR_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        gatt = BulbGatt.offerService(device, colour);
        BulbGatt.recordWrites(gatt, written);
        // Recording is set up before the connection is reported, so no write that follows the
        // connection is missed.
        shadowOf(gatt).notifyConnection(address);
        shadowOf(getMainLooper()).idle();
        return bulb;
    }

    private byte[] decode(BeldezaBulbDevice bulb, byte[] encoded) {
        // Encoding adds one byte, so a 6-byte write decodes into a 5-byte command.
        byte[] plain = new byte[encoded.length - 1];
        assertTrue(bulb.decodeArray((byte) plain.length, encoded, plain));
        return plain;
    }

    /** The bulb answers a colour read with alpha, R, G, B. */
    private void answerColour(BeldezaBulbDevice bulb, byte[] argb) {
        byte[] encoded = new byte[argb.length + 1];
        bulb.encodeArray((byte) argb.length, encoded, argb);
        colour.setValue(encoded);
        // The read has to be delivered, otherwise the assert fails. Idling then lets the phone
        // handle it.
        assertTrue(shadowOf(gatt).readIncomingCharacteristic(colour));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void connectsAndFindsItsServiceOnly() {
        // This bulb registers its receiver but never connects. It shows that the connection of
        // another address does not mark it as connected.
        BeldezaBulbDevice other = new BeldezaBulbDevice(activity, ShadowBluetoothDevice.newInstance("AA:BB:00:00:00:02"), 0);
        other.registerReceiver();

        BeldezaBulbDevice bulb = connect("AA:BB:00:00:00:01");
        bulb.turnOn();
        shadowOf(getMainLooper()).idle();

        assertTrue(bulb.isConnected());
        assertFalse("another bulb's connection is not this one's", other.isConnected());
        // Connecting writes nothing by itself, so the only write is the power command from turnOn,
        // with 1 meaning on.
        assertEquals(1, written.size());
        assertArrayEquals(new byte[]{BeldezaBulbDevice.CMD_POWER, 1}, decode(bulb, written.get(0)));

        // Disconnected and connected again, the phone opens a new connection to the bulb.
        bulb.disconnectDevice();
        bulb.connectDevice();
        shadowOf(getMainLooper()).idle();
        // Each connectDevice opens a new BluetoothGatt, so a reconnect leaves two on the device.
        assertEquals(2, shadowOf(bulb.getBluetoothDevice()).getBluetoothGatts().size());
    }

    @Test
    public void colourTimersAndEffectReachTheBulbInOrder() {
        BeldezaBulbDevice bulb = connect("AA:BB:00:00:00:03");
        byte[] effect = {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, -1, -2, -3};

        // R, G and B reach the bulb unchanged as 0x33, 0x66 and 0xCC. With these arguments the
        // alpha byte sent is 0xD0.
        bulb.sendBulbColor(0xFF3366CC, 0);
        bulb.sendTimers(new BulbTimer(600, 7, 5, 2, true), new BulbTimer(60, 22, 30, 6, false));
        bulb.setEffect(effect, "Test");
        shadowOf(getMainLooper()).idle();

        // Six writes in order: colour, clock, the two timers, and the effect split into two parts.
        assertEquals(6, written.size());
        assertArrayEquals(new byte[]{BeldezaBulbDevice.CMD_COLOR, (byte) 0xD0, 0x33, 0x66, (byte) 0xCC},
                decode(bulb, written.get(0)));
        byte[] clock = decode(bulb, written.get(1));
        assertEquals(BeldezaBulbDevice.CMD_CLOCK, clock[0]);
        // The year is read little-endian from bytes 1 and 2. Masking each byte with 0xFF stops
        // sign extension, so 0xE8 counts as 232 and not -24.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), (clock[1] & 0xFF) | (clock[2] & 0xFF) << 8);
        // The timer layout is command, timer index, state, mode, hours, minutes, then the duration
        // big-endian. Here 600 gives 0x02 0x58; the next timer's 60 gives 0 and 60.
        assertArrayEquals(new byte[]{BeldezaBulbDevice.CMD_TIMER, 0, 1, 2, 7, 5, 0x02, 0x58},
                decode(bulb, written.get(2)));
        assertArrayEquals(new byte[]{BeldezaBulbDevice.CMD_TIMER, 1, 0, 6, 22, 30, 0, 60},
                decode(bulb, written.get(3)));

        byte[] first = decode(bulb, written.get(4));
        byte[] second = decode(bulb, written.get(5));
        // Each part is a command byte, one more byte, and then payload from index 2. The second
        // part's byte 1 gives the payload length of the first part, so if the first carries 10
        // bytes, the second's byte 1 is 10 and the other 3 bytes follow.
        assertTrue(first.length <= BLEDevice.MAX_SIZE);
        assertEquals(BeldezaBulbDevice.CMD_EFFECT, first[0]);
        assertEquals(first.length - 2, second[1]);
        byte[] joined = new byte[effect.length];
        System.arraycopy(first, 2, joined, 0, first.length - 2);
        System.arraycopy(second, 2, joined, first.length - 2, second.length - 2);
        assertArrayEquals(effect, joined);
    }

    @Test
    public void colourReadBackLandsInBulbAndDatabase() {
        BeldezaBulbDevice bulb = connect("AA:BB:00:00:00:04");
        DataSource dataSource = new DataSource(app);
        dataSource.open();
        dataSource.insertBulb(bulb);

        bulb.sendReadCurrentColor();
        // An answer of two bytes is not a full ARGB value, so red stays 0.
        answerColour(bulb, new byte[]{1, 2});            // too short: ignored
        assertEquals(0, bulb.getRed());
        answerColour(bulb, new byte[]{(byte) 0xD0, 0x10, 0x20, (byte) 0xCC});

        assertEquals(0x10, bulb.getRed());
        // Blue is masked because it is kept as a signed byte.
        assertEquals(0xCC, bulb.getBlue() & 0xFF);
        // The only bulb inserted in this test, so its row must show the colour read back.
        BeldezaBulbDevice saved = dataSource.getSavedBulbs().get(0);
        dataSource.close();
        // Alpha and blue are stored signed: 0xD0 is 208 - 256 = -48, and 0xCC is 204 - 256 = -52.
        assertEquals(Arrays.asList(-48, 0x10, 0x20, -52),
                Arrays.asList(saved.getAlpha(), saved.getRed(), saved.getGreen(), saved.getBlue()));
    }

    @Test
    public void notificationQuarterButtonDimsConnectedBulb() throws Exception {
        BeldezaBulbDevice bulb = connect("AA:BB:00:00:00:05");
        // The colour 200, 100, 0 has hue 30°. After dimming, the hue must stay the same while the
        // HSV value drops to 0.25.
        bulb.setRed(200);
        bulb.setGreen(100);
        bulb.setBlue(0);
        // The notification action can only reach bulbs listed in this shared map.
        BeldezaApp.mapConnectedBulbs.put(bulb.getDeviceMacAddress(), bulb);

        // Starting with START_SERVICE shows a foreground notification. The test expects three
        // actions and presses the second.
        serviceController.withIntent(new Intent(BLEBulbService.START_SERVICE)).startCommand(0, 1);
        Notification notification = shadowOf(serviceController.get()).getLastForegroundNotification();
        assertEquals(3, notification.actions.length);
        notification.actions[1].actionIntent.send();
        shadowOf(getMainLooper()).idle();

        byte[] sent = decode(bulb, written.get(written.size() - 1));
        assertEquals(BeldezaBulbDevice.CMD_COLOR, sent[0]);
        float[] hsv = new float[3];
        Color.RGBToHSV(sent[2] & 0xFF, sent[3] & 0xFF, sent[4] & 0xFF, hsv);
        assertEquals(0.25f, hsv[2], 0.01f);
        assertEquals(30f, hsv[0], 1f);

        // Feeds the sent ARGB bytes back as the bulb's answer. A value of 0.25 makes red about 255
        // × 0.25 ≈ 64, and green half of that, 32.
        answerColour(bulb, Arrays.copyOfRange(sent, 1, 5));
        assertEquals(64, bulb.getRed(), 1);
        assertEquals(32, bulb.getGreen(), 1);
    }
}
