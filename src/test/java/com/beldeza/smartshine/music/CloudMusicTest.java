package com.beldeza.smartshine.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.beldeza.smartshine.R;
import com.beldeza.smartshine.fragments.MusicFragment;
import com.beldeza.smartshine.util.Util;
import com.beldeza.smartshine.util.Xmlparser;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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

    static final String LIBRARY = "https://music-library.example/";

    private MusicLibraryServer server;
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    private void startLibrary() throws Exception {
        server = MusicLibraryServer.start(443, new File("target/musiclibrary"));
        // The phone's part: it trusts the stand-in's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        if (server != null) {
            server.stop();
        }
    }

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
        assertEquals(MusicLibraryServer.TITLES, parse(MusicLibraryServer.songListXml()));
        // What DownloadXmlTask turns into "Parsing error"
        assertThrows(XmlPullParserException.class, () -> parse("<songs><song><title>A</title>"));
        assertThrows(XmlPullParserException.class, () -> parse("<html><body>Not here</body></html>"));
        assertThrows(XmlPullParserException.class, () -> parse("<songs><song></song></songs>"));
    }

    @Test
    public void urlFormatterGivesThePathTheLibraryServes() throws Exception {
        assertEquals("Rock%20%26%20Roll%20Night", Util.UrlFormatter("Rock & Roll Night"));
        startLibrary();
        for (String title : MusicLibraryServer.TITLES) {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(LIBRARY + Util.UrlFormatter(title)).openConnection();
            assertEquals(title, 200, conn.getResponseCode());
            try (InputStream in = conn.getInputStream()) {
                assertEquals("RIFF", new String(in.readNBytes(4), StandardCharsets.US_ASCII));
            }
        }
    }

    @Test
    public void choosingASongSetsItsUrlOnThePlayer() throws Exception {
        startLibrary();
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        for (String title : MusicLibraryServer.TITLES) {
            // The phone's player knows the tracks; they never finish preparing here.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIBRARY + Util.UrlFormatter(title)),
                    new ShadowMediaPlayer.MediaInfo(8000, -1));
        }
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Intent intent = new Intent().putExtra("ItemType", 1234).putExtra("Address", "AA:BB:CC:DD:EE:08");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new MusicFragment()).commitNow();
        activity.findViewById(R.id.music_cloud_next).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView songs = dialog.findViewById(R.id.cloud_song_list);
        for (int i = 0; i < 500 && songs.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(MusicLibraryServer.TITLES.size(), songs.getAdapter().getCount());

        songs.performItemClick(null, 4, 4);
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(LIBRARY + "Dance%20Floor"), shadowOf(player).getDataSource());
        assertEquals("Dance Floor", ((TextView) dialog.findViewById(R.id.cloud_song_title)).getText().toString());
        // Next after the last song wraps to the first.
        dialog.findViewById(R.id.cloud_next).performClick();
        assertEquals(DataSource.toDataSource(LIBRARY + "Morning%20Light"), shadowOf(player).getDataSource());
    }
}
