/*
 * Checks the microphone path of MusicFragment's sync dialog against a MusicSync service started in
 * the foreground. A RecordingBulb in BeldezaApp.mapConnectedBulbs collects every colour sent, and
 * ShadowAudioRecord feeds samples whose peak follows the level field, so each scheduled poll turns
 * a known level into a colour. The tests advance the main looper's clock in 250 ms steps, then
 * wait in real time for colours sent from other threads. They also check that dismissing the
 * dialog, toggling the microphone or destroying the screen stops or restarts the polling.
 */
package com.beldeza.smartshine.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.background.MusicSync;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;
import com.beldeza.smartshine.fragments.MusicFragment;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneSyncTest {

    /**
     * The same address is used as the map key and as the fragment's Address extra, tying the
     * fragment to this bulb.
     */
    static final String ADDRESS = "AA:BB:CC:DD:EE:08";

    /** A connected bulb that keeps the colours sent to it (they come from MusicSync's threads). */
    static class RecordingBulb extends BeldezaBulbDevice {
        /**
         * A copy-on-write list, because sends arrive off the test thread while awaitColor reads
         * the list's size and elements.
         */
        final List<Integer> colors = new CopyOnWriteArrayList<>();

        RecordingBulb(Context context) {
            // Built with no BluetoothDevice: colours are captured by the override below and never
            // reach a GATT.
            super(context, null, 0);
            setDeviceMacAddress(ADDRESS);
        }

        @Override
        public void sendBulbColor(int color, int white) {
            // The white argument is ignored, because only the colour's value is asserted.
            colors.add(color);
        }
    }

    /** The peak level the phone's microphone hears. */
    private volatile short level;
    private RecordingBulb bulb;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The phone's part: every read of the microphone gets samples peaking at level.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    // Every third sample is level and the others are -level/2, so the peak
                    // absolute amplitude is level. For example, 1200 gives 1200, -600, -600
                    // repeating.
                    data[offset + i] = (short) (i % 3 == 0 ? level : -level / 2);
                }
                // Reports the whole request as filled, so every read returns a full buffer.
                return size;
            }
        });
        bulb = new RecordingBulb(app);
        // Placed in the static map the app sends through. tearDown clears it so it cannot leak
        // into other tests.
        BeldezaApp.mapConnectedBulbs.put(ADDRESS, bulb);
    }

    @After
    public void tearDown() {
        BeldezaApp.mapConnectedBulbs.clear();
    }

    /** The HSV value of the colour: its strongest channel. */
    static int value(int color) {
        // For example, a colour with red 77, green 0 and blue 0 has value 77.
        return Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color)));
    }

    /**
     * Waits up to about 2 s (200 × 10 ms) for the count-th colour, then asserts that exactly count
     * arrived, so an extra colour also fails. Returns the newest colour.
     */
    private int awaitColor(int count) throws InterruptedException {
        for (int i = 0; i < 200 && bulb.colors.size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, bulb.colors.size());
        return bulb.colors.get(count - 1);
    }

    @Test
    public void microphoneLevelReachesTheBulbAsTheTablesBrightness() throws Exception {
        MusicSync sync = Robolectric.buildService(MusicSync.class,
                new Intent().setAction(MusicSync.START_SERVICE)).create().startCommand(0, 1).get();
        // A foreground notification shows that START_SERVICE moved the service into the
        // foreground.
        assertNotNull(shadowOf(sync).getLastForegroundNotification());

        Intent intent = new Intent().putExtra("ItemType", 1234).putExtra("Address", ADDRESS);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new MusicFragment()).commitNow();
        activity.findViewById(R.id.music_mic_next).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView state = dialog.findViewById(R.id.dialog_Real_Time_Music_Sync);

        // Set before switching on, so the first poll hears 1200.
        level = 1200;
        dialog.findViewById(R.id.dialog_music_iv_microphone).performClick();
        assertEquals(activity.getString(R.string.mic_on), state.getText().toString());
        // Transition index 0 polls every 250 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // Sensitivity 0, brightness 1: 1100..1400 gives 0.3, 1900..2200 gives 0.5.
        assertEquals(Math.round(0.3f * 255), value(awaitColor(1)), 1);

        level = 2000;
        // The next 250 ms step. 2000 falls in the 1900..2200 band, giving a value of
        // Math.round(0.5 × 255) = 128.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // A delta of 1 allows rounding either way between the float brightness and the integer
        // channel.
        assertEquals(Math.round(0.5f * 255), value(awaitColor(2)), 1);

        // Closing the dialog stops the meter: louder sound sends nothing more.
        dialog.dismiss();
        // A level louder than any before, so any further poll would show up as a third colour.
        level = 2500;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // A real-time wait lets any send already running on another thread land before the count
        // is checked.
        Thread.sleep(100);
        assertEquals(2, bulb.colors.size());
        assertEquals(activity.getString(R.string.mic_off), state.getText().toString());
    }

    @Test
    public void microphoneTurnedBackOnPollsOnceAndStopsWithTheScreen() throws Exception {
        Robolectric.buildService(MusicSync.class, new Intent().setAction(MusicSync.START_SERVICE)).create().startCommand(0, 1);
        Intent intent = new Intent().putExtra("ItemType", 1234).putExtra("Address", ADDRESS);
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class, intent).setup();
        screen.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new MusicFragment()).commitNow();
        screen.get().findViewById(R.id.music_mic_next).performClick();
        View mic = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_music_iv_microphone);

        level = 1200;
        mic.performClick();
        // 350 ms covers the first poll at 250 ms but not a second one at 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        awaitColor(1);
        // Off and on again between two polls: the first new poll comes a full 250 ms later.
        mic.performClick();
        mic.performClick();
        level = 2000;
        // This reaches 550 ms on the looper clock. A poll kept from the old 500 ms slot would
        // already have fired, so a single colour shows the schedule restarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(100);
        assertEquals(1, bulb.colors.size());
        // 50 more ms reaches 250 ms after the restart, where the new poll sends the second colour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        awaitColor(2);

        // Leaving the screen with the microphone on stops the polling.
        screen.destroy();
        // Raised after destroy, so any poll still running would add a third colour.
        level = 2500;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Thread.sleep(100);
        assertEquals(2, bulb.colors.size());
    }
}
