/*
 * Covers MusicFragment's cloud song flow. Xmlparser is tested on a good song list and on broken
 * ones. Then a local HTTPS server, serving a temporary folder of generated WAV files, supplies the
 * list to the fragment's dialog, and item clicks, next, audio focus changes, pause and dismissal
 * are checked on the MediaPlayer and Visualizer. The default SSL socket factory is process-wide:
 * startLibrary swaps it for one that trusts the server, and tearDown restores the saved factory
 * and stops the server.
 */
package com.beldeza.smartshine.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.beldeza.smartshine.R;
import com.beldeza.smartshine.fragments.MusicFragment;
import com.beldeza.smartshine.util.Xmlparser;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import musiclibrary.MusicLibraryServer;

/**
 * Runs the music library stand-in on this machine; the JVM resolves music-library.example through
 * -Djdk.net.hosts.file=stubs/musiclibrary/hosts (surefire's argLine).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudMusicTest {

    /**
     * Song URLs are this base plus the percent-encoded title, as the media info keys below show.
     */
    static final String LIBRARY = "https://music-library.example/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MusicLibraryServer server;
    /**
     * Read when the test instance is constructed, before any test changes it, so tearDown can
     * restore the JVM-wide default.
     */
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    /**
     * A user's songs in the stand-in's folder: one second of a tone each, as 8-bit mono WAV.
     */
    private void startLibrary(String... titles) throws Exception {
        for (int song = 0; song < titles.length; song++) {
            // A 44-byte RIFF/WAVE header, then 8000 one-byte samples. At 8000 Hz, mono and 8 bits,
            // that is one second of audio.
            ByteBuffer wav = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
            // The RIFF size 36 + 8000 is the file length minus the 8 bytes of RIFF id and size.
            // Then comes a 16-byte PCM fmt chunk (format 1, 1 channel, 8000 Hz, 8000 bytes/s,
            // block align 1, 8 bits), and the data chunk's 8000-byte length.
            wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 8000)
                    .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(8000);
            for (int i = 0; i < 8000; i++) {
                // 8-bit WAV samples are unsigned and centred on 128. Amplitude 100 keeps them
                // within 28..228, and the frequency grows with the song's index, so each file
                // differs.
                wav.put((byte) (128 + 100 * Math.sin(i * (song + 1) * 0.3)));
            }
            // Each file is named by its title plus .wav.
            Files.write(folder.getRoot().toPath().resolve(titles[song] + ".wav"), wav.array());
        }
        // Port 443, so https URLs with no explicit port reach this server.
        server = MusicLibraryServer.start(443, folder.getRoot());
        // The phone's part: it trusts the stand-in's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        // server is still null when a test never calls startLibrary, as in the parser test.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Collects only the titles of the entries the parser returns, in the order it returns them.
     */
    private static List<String> parse(String xml) throws Exception {
        List<String> titles = new ArrayList<>();
        for (Xmlparser.Entry entry : new Xmlparser().parse(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))) {
            titles.add(entry.title);
        }
        return titles;
    }

    @Test
    public void xmlparserReadsTheSongListAndRejectsABrokenOne() throws Exception {
        // The escaped &amp; must come back as a plain ampersand in the title.
        assertEquals(Arrays.asList("Morning Light", "Rock & Roll Night"), parse("<?xml version=\"1.0\"?><songs>"
                + "<song><title>Morning Light</title><artist>A</artist></song><song><title>Rock &amp; Roll Night"
                + "</title></song></songs>"));
        // What DownloadXmlTask turns into "Parsing error"
        assertThrows(XmlPullParserException.class, () -> parse("<songs><song><title>A</title>"));
        // Besides a truncated document, an unrelated root element and a song with no title must
        // also throw, rather than return an empty list or a null title.
        assertThrows(XmlPullParserException.class, () -> parse("<html><body>Not here</body></html>"));
        assertThrows(XmlPullParserException.class, () -> parse("<songs><song></song></songs>"));
    }

    @Test
    public void choosingASongSetsItsUrlOnThePlayer() throws Exception {
        startLibrary("Morning Light", "Rock & Roll Night");
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        // RECORD_AUDIO is granted because Android's Visualizer requires it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The phone's player knows the tracks: the first prepares at once, the other never does.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIBRARY + "Morning%20Light"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Spaces and the ampersand are percent-encoded in this key, so the fragment must encode
        // titles the same way for its data source to match.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIBRARY + "Rock%20%26%20Roll%20Night"),
                new ShadowMediaPlayer.MediaInfo(1000, -1));
        List<MediaPlayer> players = new ArrayList<>();
        // Records every player created, so the test can take the latest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Intent intent = new Intent().putExtra("ItemType", 1234).putExtra("Address", "AA:BB:CC:DD:EE:08");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        MusicFragment fragment = new MusicFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        activity.findViewById(R.id.music_cloud_next).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView songs = dialog.findViewById(R.id.cloud_song_list);
        // The list arrives asynchronously from the server. This waits up to about 5 s (500 × 10
        // ms), idling the main looper each time so the result can set the adapter.
        for (int i = 0; i < 500 && songs.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, songs.getAdapter().getCount());
        assertEquals("Rock & Roll Night", songs.getAdapter().getItem(1));

        // Position 1 is the second title, whose media info never prepares, so only its data source
        // and the shown title are checked.
        songs.performItemClick(null, 1, 1);
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(LIBRARY + "Rock%20%26%20Roll%20Night"), shadowOf(player).getDataSource());
        assertEquals("Rock & Roll Night", ((TextView) dialog.findViewById(R.id.cloud_song_title)).getText().toString());
        // Next after the last song wraps to the first, which plays.
        dialog.findViewById(R.id.cloud_next).performClick();
        // The same player instance now holds the first song's URL, so next reuses it rather than
        // relying on a new player.
        assertEquals(DataSource.toDataSource(LIBRARY + "Morning%20Light"), shadowOf(player).getDataSource());
        // Idling lets the zero-delay preparation complete, after which the player must be playing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());

        // Ducked for a moment, the song comes back at full volume.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking must set the volume to exactly 0.1, since the delta is 0. Regaining focus must
        // restore exactly 1.
        assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);

        // Choosing the song again prepares it with a new Visualizer; the old one is released.
        Visualizer first = visualizer(fragment);
        songs.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        // A released Visualizer throws IllegalStateException from getEnabled, which is how release
        // is detected here.
        assertThrows(IllegalStateException.class, first::getEnabled);

        // Pause before the Visualizer's first frame.
        dialog.findViewById(R.id.cloud_ic_play).performClick();
        assertFalse(player.isPlaying());
        // After pausing, the field still holds the Visualizer that only the dismissal below must
        // release.
        Visualizer second = visualizer(fragment);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertThrows(IllegalStateException.class, second::getEnabled);
    }

    /**
     * Returns the fragment's current private visualizer field.
     */
    private static Visualizer visualizer(MusicFragment fragment) throws Exception {
        Field field = MusicFragment.class.getDeclaredField("visualizer");
        field.setAccessible(true);
        return (Visualizer) field.get(fragment);
    }
}
