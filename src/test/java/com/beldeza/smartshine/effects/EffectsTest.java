/*
 * Drives the effects screens in Robolectric against a simulated bulb and checks both what reaches
 * the bulb and what the audio service plays. setUp initialises Firebase, runs AsyncTask work
 * inline, gives every MediaPlayer a fixed duration and collects each one created, binds
 * BLEBulbService and AudioService, connects a new bulb and registers it in
 * BeldezaApp.mapConnectedBulbs. tearDown empties that map and destroys both services. Every write
 * on the bulb's GATT lands in written; received() decodes those writes back to plain payloads,
 * which tests compare with payload(command, data). Taps go through tap(), which idles the main
 * looper so that posted work has finished before the asserts.
 */
package com.beldeza.smartshine.effects;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.beldeza.smartshine.BulbGatt;
import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.activities.EffectsPlayer;
import com.beldeza.smartshine.background.AudioService;
import com.beldeza.smartshine.ble.BLEBulbService;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;
import com.beldeza.smartshine.fragments.EffectsFragment;
import com.beldeza.smartshine.util.Util;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bulb is played here by a GATT with the SmartShine service that records every write;
 * AudioService runs as EffectsFragment binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {

    /** BLEBulbService keeps its GATTs across tests, so each test has a bulb of its own. */
    private static int bulbs = 0;
    /**
     * MAC of this test's bulb, built in setUp from the bulbs counter; openPlayer and the stop test
     * pass it as the "Address" extra.
     */
    private String ADDRESS;

    private Application app;
    private ServiceController<BLEBulbService> bleService;
    private ServiceController<AudioService> audio;
    private BeldezaBulbDevice bulb;
    /**
     * Encoded byte arrays in the order the GATT recorded them; received() decodes them. players
     * holds every MediaPlayer created, oldest first, so lastPlayer() returns the newest sound.
     */
    private final List<byte[]> written = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the Firebase instances before initializeApp gives each test a freshly
        // initialised default app rather than one left from an earlier test in the same JVM.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        // AsyncTask work runs on the calling thread, so its results are already in place when a
        // tap returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 1000 ms duration and no preparation delay, so any raw sound
        // can be prepared and started without a registered data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // From here on, bindService calls for BLEBulbService receive this instance's binder.
        bleService = Robolectric.buildService(BLEBulbService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BLEBulbService.class), bleService.get().onBind(null));
        audio = Robolectric.buildService(AudioService.class).create();
        // EffectName is static and outlives a test, so it is reset to null; the stop test relies
        // on it returning to null.
        BeldezaApp.EffectName = null;
        // Pre-increment gives the first test an address ending in 01, the second 02, and so on;
        // %02X pads the counter to two hex digits.
        ADDRESS = String.format("AA:BB:00:00:07:%02X", ++bulbs);
        bulb = connect();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
        // The screens get ADDRESS as their "Address" extra; registering the bulb under that key in
        // the static map ties them to this bulb.
        BeldezaApp.mapConnectedBulbs.put(ADDRESS, bulb);
    }

    @After
    public void tearDown() {
        // Clearing the static map and destroying both services keeps one test's bulb and sounds
        // out of the next.
        BeldezaApp.mapConnectedBulbs.clear();
        audio.destroy();
        bleService.destroy();
    }

    /** A bulb that accepts the connection, offers its service and records what is written. */
    private BeldezaBulbDevice connect() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        // A set-up throwaway Activity serves as the bulb's context.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BeldezaBulbDevice bulb = new BeldezaBulbDevice(host, device, 0);
        bulb.connectDevice();
        // Idling runs whatever connectDevice posted to the main looper before the bulb's service
        // is offered.
        shadowOf(getMainLooper()).idle();

        BluetoothGatt gatt = BulbGatt.offerService(device);
        BulbGatt.recordWrites(gatt, written);
        // Reports the link as up; the idle that follows delivers the callbacks, so the bulb is
        // connected by the time setUp continues.
        shadowOf(gatt).notifyConnection(ADDRESS);
        shadowOf(getMainLooper()).idle();
        return bulb;
    }

    /** The plain payloads the bulb received, in order. */
    private List<byte[]> received() {
        List<byte[]> plain = new ArrayList<>();
        for (byte[] encoded : written) {
            // Each encoded write is one byte longer than its plain payload; decodeArray must
            // succeed for every write, or the test fails here.
            byte[] payload = new byte[encoded.length - 1];
            assertTrue(bulb.decodeArray((byte) payload.length, encoded, payload));
            plain.add(payload);
        }
        return plain;
    }

    /**
     * Expected plain payload: command at index 0, index 1 left at zero, data from index 2 on. For
     * example, a command with three data bytes gives five bytes: command, 0, d0, d1, d2.
     */
    private static byte[] payload(byte command, byte[] data) {
        byte[] payload = new byte[data.length + 2];
        payload[0] = command;
        System.arraycopy(data, 0, payload, 2, data.length);
        return payload;
    }

    private EffectsPlayer openPlayer(String pack) {
        // 1234 is the item type that a tapped single bulb carries in HomeActivityTest, where
        // groups carry 4321.
        Intent intent = new Intent(app, EffectsPlayer.class).putExtra("Effect Type", pack)
                .putExtra("ItemType", 1234).putExtra("Address", ADDRESS);
        return Robolectric.buildActivity(EffectsPlayer.class, intent).setup().get();
    }

    private static void tap(ListView list, int position) {
        // getView builds a fresh row view, so the click does not depend on the list having laid
        // out its children.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Throws if no MediaPlayer has been created yet, because players.get(-1) is out of bounds.
     */
    private ShadowMediaPlayer lastPlayer() {
        return shadowOf(players.get(players.size() - 1));
    }

    @Test
    public void tappedEffectReachesBulbAndItsSoundPlays() {
        EffectsPlayer player = openPlayer("Let's Romance");
        ListView list = player.findViewById(R.id.effects_player_lv);
        // "Let's Romance" lists five effects; row 0 plays "Candle Light".
        assertEquals(5, list.getAdapter().getCount());

        tap(list, 0);

        byte[][] rows = Util.getEffectRGBData("Candle Light");
        List<byte[]> got = received();
        // Exactly four writes, in order: the red, green and blue step rows from getEffectRGBData,
        // then the effect command carrying getEffectsData.
        assertEquals(4, got.size());
        assertArrayEquals(payload(BeldezaBulbDevice.CMD_EFFECT_RED, rows[0]), got.get(0));
        assertArrayEquals(payload(BeldezaBulbDevice.CMD_EFFECT_GREEN, rows[1]), got.get(1));
        assertArrayEquals(payload(BeldezaBulbDevice.CMD_EFFECT_BLUE, rows[2]), got.get(2));
        assertArrayEquals(payload(BeldezaBulbDevice.CMD_EFFECT, Util.getEffectsData("Candle Light")), got.get(3));
        assertTrue(bulb.isEffectRunning());

        assertEquals("Candle Light", BeldezaApp.EffectName);
        assertTrue(AudioService.isPlaying);
        assertEquals(R.raw.fx_candle_light, lastPlayer().getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
    }

    @Test
    public void pauseResumeAndStopBroadcastsDriveTheSound() {
        // Row 1 of "Sleep Better" plays fx_deep_sea, held as sound for the pause, resume and stop
        // checks.
        EffectsPlayer player = openPlayer("Sleep Better");
        tap((ListView) player.findViewById(R.id.effects_player_lv), 1);
        ShadowMediaPlayer sound = lastPlayer();
        assertEquals(R.raw.fx_deep_sea, sound.getSourceResId());

        View play = player.findViewById(R.id.effects_player_iv_play);
        // One play button toggles: the first click pauses the same MediaPlayer, and the second
        // click restarts it instead of creating a new one.
        play.performClick();                      // pause
        shadowOf(getMainLooper()).idle();
        assertFalse(AudioService.isPlaying);
        assertTrue(AudioService.paused);
        assertEquals(ShadowMediaPlayer.State.PAUSED, sound.getState());

        play.performClick();                      // resume the same sound
        shadowOf(getMainLooper()).idle();
        assertTrue(AudioService.isPlaying);
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());

        // Stop arrives as a broadcast, not a click; it releases the player (END) and clears both
        // isPlaying and paused.
        app.sendBroadcast(new Intent(EffectsFragment.Broadcast_STOP_AUDIO));
        shadowOf(getMainLooper()).idle();
        assertFalse(AudioService.isPlaying);
        assertFalse(AudioService.paused);
        assertEquals(ShadowMediaPlayer.State.END, sound.getState());
    }

    @Test
    public void newEffectReplacesPlayingSound() {
        EffectsPlayer player = openPlayer("Let's Party");
        ListView list = player.findViewById(R.id.effects_player_lv);
        tap(list, 0);
        ShadowMediaPlayer first = lastPlayer();
        // Row 2 of "Let's Party" is Club Beats; the first player must then have ended rather than
        // kept playing.
        tap(list, 2);

        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals(R.raw.fx_club_beats, lastPlayer().getSourceResId());
        assertTrue(AudioService.isPlaying);
        // The second tap stopped the first effect on the bulb before sending the new one.
        List<byte[]> got = received();
        // Index 4 is the fifth write: the first tap's four writes come first, then a No Effects
        // command, and the new effect's own command is last.
        assertArrayEquals(payload(BeldezaBulbDevice.CMD_EFFECT, Util.getEffectsData("No Effects")), got.get(4));
        assertArrayEquals(payload(BeldezaBulbDevice.CMD_EFFECT, Util.getEffectsData("Club Beats")),
                got.get(got.size() - 1));
    }

    @Test
    public void stopEffectsStopsRunningEffectAndSound() {
        openPlayer("Kids Party");
        // Sets the effect name directly and sends the play-new-audio broadcast, so a sound is
        // playing without any tap; setEffectRunning then marks the bulb as running an effect.
        BeldezaApp.EffectName = "Circus";
        app.sendBroadcast(new Intent("com.beldeza.smartshine.audioservice.PlayNewAudio"));
        shadowOf(getMainLooper()).idle();
        assertTrue(AudioService.isPlaying);
        bulb.setEffectRunning(true);

        // A bare AppCompatActivity hosts EffectsFragment with the same single-bulb extras the
        // control screen gets.
        Intent intent = new Intent().putExtra("ItemType", 1234).putExtra("Address", ADDRESS);
        AppCompatActivity control = Robolectric.buildActivity(AppCompatActivity.class, intent).setup().get();
        control.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new EffectsFragment()).commitNow();
        ListView packs = control.findViewById(R.id.fragment_effects_list_view);
        assertEquals("Stop Effects", ((EffectsFragment.EffectType) packs.getAdapter().getItem(0)).getName());
        tap(packs, 0);

        // Tapping Stop Effects writes exactly one command to the bulb, No Effects; it also stops
        // the sound and sets EffectName back to null.
        assertEquals(1, written.size());
        assertArrayEquals(payload(BeldezaBulbDevice.CMD_EFFECT, Util.getEffectsData("No Effects")), received().get(0));
        assertFalse(AudioService.isPlaying);
        assertNull(BeldezaApp.EffectName);
    }

    @Test
    public void strobePackShowsWarning() {
        // The strobe pack shows a "Warning" dialog as soon as it opens and hides the effect
        // controls, yet still lists five effects.
        EffectsPlayer player = openPlayer("Strobe Effect");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Warning", shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, player.findViewById(R.id.layout_effect_control).getVisibility());
        assertEquals(5, ((ListView) player.findViewById(R.id.effects_player_lv)).getAdapter().getCount());
    }

    @Test
    public void effectDataIsFixedPerName() {
        // No Effects is MODE_NONE with two zero bytes, and its colour data is three all-zero rows
        // of EFFECT_STEPS bytes each.
        assertArrayEquals(new byte[]{Util.MODE_NONE, 0, 0}, Util.getEffectsData("No Effects"));
        assertArrayEquals(new byte[3][Util.EFFECT_STEPS], Util.getEffectRGBData("No Effects"));
        // Names of no pack (featured effects) still get fixed, non-dark data.
        assertArrayEquals(Util.getEffectRGBData("Aurora"), Util.getEffectRGBData("Aurora"));
        assertArrayEquals(Util.getEffectsData("Aurora"), Util.getEffectsData("Aurora"));
        assertEquals(Util.MODE_FADE, Util.getEffectsData("Aurora")[0]);
        assertFalse(Arrays.deepEquals(new byte[3][Util.EFFECT_STEPS], Util.getEffectRGBData("Aurora")));

        // getRandomEffects reorders the icon's effect steps, keeping each colour whole.
        byte[][] rows = Util.getRandomEffects(R.drawable.fx_rainbow_jump, app);
        byte[][] fixed = Util.getEffectRGBData("Rainbow Jump");
        List<Integer> expected = new ArrayList<>();
        List<Integer> got = new ArrayList<>();
        for (int i = 0; i < Util.EFFECT_STEPS; i++) {
            // Packs each step's red, green and blue bytes into one int, masked with 0xFF so
            // negative bytes count as unsigned; for example 1, 2, 3 gives 65536 + 512 + 3 = 66051.
            // Sorting both lists then compares them as multisets, so only the order of whole
            // colours may differ.
            expected.add((fixed[0][i] & 0xFF) << 16 | (fixed[1][i] & 0xFF) << 8 | (fixed[2][i] & 0xFF));
            got.add((rows[0][i] & 0xFF) << 16 | (rows[1][i] & 0xFF) << 8 | (rows[2][i] & 0xFF));
        }
        expected.sort(null);
        got.sort(null);
        assertEquals(expected, got);
    }
}
