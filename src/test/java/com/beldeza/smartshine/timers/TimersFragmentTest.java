/*
 * Robolectric tests for TimersFragment, hosted in a plain FragmentActivity, with a bulb connected
 * through a bound BLEBulbService to a shadow GATT whose writes are collected in written. setUp
 * creates and binds the service, starts the host activity for ADDRESS, connects the bulb, then
 * registers it in mapConnectedBulbs and stores it in DataSource; the activity comes before connect
 * because connect uses it as the bulb's context. Each test works the fragment's views, decodes the
 * recorded writes with lastTimer to check the CMD_TIMER payload, and may reload the timer from the
 * database to check what reads back. idle() after each step runs the main looper so posted work
 * lands before the assertions.
 */
package com.beldeza.smartshine.timers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.beldeza.smartshine.BulbGatt;
import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.ble.BLEBulbService;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;
import com.beldeza.smartshine.database.DataSource;
import com.beldeza.smartshine.fragments.TimersFragment;
import com.beldeza.smartshine.views.widget.WheelView;
import com.beldeza.smartshine.vos.BulbTimer;
import com.google.firebase.FirebaseApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The host's part: a FragmentActivity with the bulb's extras stands in for ControlActivity, and a
 * GATT with the SmartShine service plays the bulb, recording every write.
 */
@RunWith(RobolectricTestRunner.class)
public class TimersFragmentTest
{
    // BLEBulbService keeps its GATTs by MAC beyond one test, so each test plays a new bulb
    private static int bulbCount;
    /**
     * An instance field, so each test instance takes the next count: the first address ends in 01,
     * the second in 02. %02X keeps two hex digits.
     */
    private final String ADDRESS = String.format("AA:BB:00:00:09:%02X", ++bulbCount);

    private Application app;
    private ServiceController<BLEBulbService> serviceController;
    private FragmentActivity activity;
    private BeldezaBulbDevice bulb;
    /**
     * Every encoded write the GATT receives, in order. lastTimer scans all of them.
     */
    private final List<byte[]> written = new ArrayList<>();

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        // Granted up front, because Bluetooth connect and GATT calls need this permission on API
        // 31 and later.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        serviceController = Robolectric.buildService(BLEBulbService.class).create();
        // Binding to BLEBulbService yields this controller's binder, so the bulb talks to the same
        // service instance that tearDown destroys.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BLEBulbService.class), serviceController.get().onBind(null));

        Intent intent = new Intent(app, FragmentActivity.class)
                .putExtra("ItemType", 1234).putExtra("Address", ADDRESS);
        activity = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        // connect passes the activity as context, so it has to run after the activity is built.
        bulb = connect();
        BeldezaApp.mapConnectedBulbs.put(ADDRESS, bulb);
        DataSource dataSource = new DataSource(app);
        dataSource.open();
        // Stored so that getSavedBulbs can read the saved timers back in the first test.
        dataSource.insertBulb(bulb);
        dataSource.close();
    }

    @After
    public void tearDown()
    {
        BeldezaApp.mapConnectedBulbs.clear();
        serviceController.destroy();
    }

    private BeldezaBulbDevice connect()
    {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        BeldezaBulbDevice bulbDevice = new BeldezaBulbDevice(activity, device, 0);
        // Order matters here. The device asks to connect and the looper runs; then offerService
        // supplies a GATT with the SmartShine service, recording is attached, and only then is the
        // connection reported.
        bulbDevice.connectDevice();
        idle();
        BluetoothGatt gatt = BulbGatt.offerService(device);
        BulbGatt.recordWrites(gatt, written);
        // Reporting the connection after recordWrites means every write sent once connected lands
        // in written.
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
        return bulbDevice;
    }

    private void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View openFragment()
    {
        // A new fragment each call. replace with commitNow puts it in place at once, so reopening
        // shows the state loaded from the bulb.
        TimersFragment fragment = new TimersFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).commitNow();
        idle();
        return fragment.getView();
    }

    private void click(View root, int id)
    {
        root.findViewById(id).performClick();
        idle();
    }

    /** The last timer payload of the given kind (0 on, 1 off) sent to the bulb, decoded. */
    private byte[] lastTimer(int which)
    {
        // Stays null when no matching write was sent. Later matches overwrite earlier ones, so the
        // last one wins.
        byte[] found = null;
        for (byte[] encoded : written)
        {
            // The plain payload is one byte shorter than the encoded write. decodeArray must
            // succeed for every write, timer or not.
            byte[] plain = new byte[encoded.length - 1];
            assertTrue(bulb.decodeArray((byte) plain.length, encoded, plain));
            // Byte 0 is the command and byte 1 says which timer.
            if (plain[0] == BeldezaBulbDevice.CMD_TIMER && plain[1] == which)
                found = plain;
        }
        return found;
    }

    /** Drags the wheel up slowly by 'items' items (and a little more) so it settles that many on. */
    private void scrollUp(WheelView wheel, int items)
    {
        // One item is taken as a fifth of the wheel's height.
        int itemHeight = wheel.getHeight() / 5;
        long t = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        // The target lies the given number of items above the middle plus a fifth of an item. For
        // example, 5 items of 40 px from y 100 gives 100 - 200 - 8 = -108.
        float end = y - items * itemHeight - itemHeight / 5f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves 2000 ms apart cover the drag in quarters. The slow pace keeps the release
        // from being a fling.
        for (int i = 1; i <= 4; i++)
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 2000, MotionEvent.ACTION_MOVE, x, y + (end - y) * i / 4, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10000, MotionEvent.ACTION_UP, x, end, 0));
        // Two seconds of looper time let the wheel finish settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void onTimerSetThroughWheelsIsSentSavedAndReadBack()
    {
        View root = openFragment();
        // Opening timer 1 shows the edit layout, with the minutes wheel starting at 0.
        click(root, R.id.fragment_timers_relative_timer_1);
        WheelView hours = root.findViewById(R.id.fragment_timers_wheel_view_hours);
        WheelView minutes = root.findViewById(R.id.fragment_timers_wheel_view_minutes);
        assertEquals(View.VISIBLE, root.findViewById(R.id.fragment_timers_layout_timer).getVisibility());
        assertEquals(0, minutes.getCurrentItem());

        // Hours are set directly and minutes by dragging five items, so the scroll path is
        // exercised too.
        hours.setCurrentItem(7);
        scrollUp(minutes, 5);
        // Two taps to the right step to the mode shown as Cool White, which the payload carries as
        // 2.
        click(root, R.id.fragment_timers_iv_right);
        click(root, R.id.fragment_timers_iv_right);
        // The 10-minute button sets the change time, which is sent as 600 seconds.
        click(root, R.id.fragment_timers_btn_minutes10);
        click(root, R.id.fragment_timers_iv_ok);

        String summary = "Cool White | 07:05\nChange time: 10 minutes";
        assertEquals(summary, ((TextView) root.findViewById(R.id.fragment_timers_tv_mode_1)).getText().toString());
        assertTrue(((Switch) root.findViewById(R.id.fragment_timers_switch_1)).isChecked());
        assertEquals(View.GONE, root.findViewById(R.id.fragment_timers_layout_timer).getVisibility());
        // which=on, state=1, mode=2, 07:05, duration 600 = 0x0258
        assertArrayEquals(new byte[]{BeldezaBulbDevice.CMD_TIMER, 0, 1, 2, 7, 5, 0x02, 0x58}, lastTimer(0));

        DataSource dataSource = new DataSource(app);
        dataSource.open();
        // The timer is read back from the database and put on the bulb, so reopening shows what
        // was saved, not the in-memory copy.
        BulbTimer saved = dataSource.getSavedBulbs().get(0).getBulbTimerOn();
        dataSource.close();
        bulb.setBulbTimerOn(saved);

        // A fresh fragment. Its summary, switch, wheels and mode name must all come from the saved
        // timer.
        root = openFragment();
        assertEquals(summary, ((TextView) root.findViewById(R.id.fragment_timers_tv_mode_1)).getText().toString());
        assertTrue(((Switch) root.findViewById(R.id.fragment_timers_switch_1)).isChecked());
        click(root, R.id.fragment_timers_relative_timer_1);
        assertEquals(7, ((WheelView) root.findViewById(R.id.fragment_timers_wheel_view_hours)).getCurrentItem());
        assertEquals(5, ((WheelView) root.findViewById(R.id.fragment_timers_wheel_view_minutes)).getCurrentItem());
        assertEquals("Cool White", ((TextView) root.findViewById(R.id.fragment_timers_tv_mode_name)).getText().toString());
    }

    @Test
    public void offTimerAlwaysTakesLastModeAndItsSwitchTurnsItOff()
    {
        // The off timer starts with 60 s, 22:30, mode 1 and switched off. OK must still turn it
        // into mode 6 and switch it on.
        bulb.setBulbTimerOff(new BulbTimer(60, 22, 30, 1, false));
        View root = openFragment();
        click(root, R.id.fragment_timers_relative_timer_2);
        // The left arrow is hidden, so the mode of the off timer cannot be stepped.
        assertEquals(View.GONE, root.findViewById(R.id.fragment_timers_iv_left).getVisibility());
        click(root, R.id.fragment_timers_iv_ok);

        assertEquals(6, bulb.getBulbTimerOff().getMode());
        assertEquals("Fade Out | 22:30\nChange time: 1 minute",
                ((TextView) root.findViewById(R.id.fragment_timers_tv_mode_2)).getText().toString());
        // which=off, state=1, mode=6, 22:30, duration 60 = 0x003C, sent as the high byte then the
        // low byte.
        assertArrayEquals(new byte[]{BeldezaBulbDevice.CMD_TIMER, 1, 1, 6, 22, 30, 0, 60}, lastTimer(1));

        ((Switch) root.findViewById(R.id.fragment_timers_switch_2)).setChecked(false);
        idle();
        // Unchecking the switch clears the state and sends another off-timer write whose state
        // byte, index 2, is 0.
        assertFalse(bulb.getBulbTimerOff().isState());
        assertEquals(0, lastTimer(1)[2]);
    }
}
