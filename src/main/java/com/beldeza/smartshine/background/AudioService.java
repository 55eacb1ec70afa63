package com.beldeza.smartshine.background;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.beldeza.smartshine.activities.BeldezaApp;

import java.util.Locale;

/**
 * Plays the sound of the running effect (BeldezaApp.EffectName) in a loop. Screens drive it only
 * through three broadcasts: play (new or paused sound), pause and stop. The state is kept in static
 * fields that the screens read without binding.
 */
public class AudioService extends Service {
    private static final String TAG = "AudioService";

    // Matched character for character with the senders (EffectsPlayer, EffectsFragment),
    // "snartshine" included.
    public static final String Broadcast_PLAY_NEW_AUDIO = "com.beldeza.smartshine.audioservice.PlayNewAudio";
    public static final String Broadcast_PAUSE_AUDIO = "com.beldeza.snartshine.audioservice.PauseAudio";
    public static final String Broadcast_STOP_AUDIO = "com.beldeza.snartshine.audioservice.StopAudio";

    /** True while a sound plays; false when paused, stopped or nothing was found to play. */
    public static boolean isPlaying = false;
    /** True while a sound is paused and can be resumed by the next play broadcast. */
    public static boolean paused = false;
    /** Audio session of the current player (0 when none), for a Visualizer. */
    public static int sessionID = 0;
    /** Music volume before the player screen muted it, restored on unmute. */
    public static int last = 0;

    private final IBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    /** The effect whose sound mediaPlayer holds. */
    private String currentName;

    public class LocalBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "action: " + action);
            if (Broadcast_PLAY_NEW_AUDIO.equals(action)) {
                play();
            } else if (Broadcast_PAUSE_AUDIO.equals(action)) {
                pause();
            } else if (Broadcast_STOP_AUDIO.equals(action)) {
                stop();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Broadcast_PLAY_NEW_AUDIO);
        filter.addAction(Broadcast_PAUSE_AUDIO);
        filter.addAction(Broadcast_STOP_AUDIO);
        // The broadcasts come from this app only.
        ContextCompat.registerReceiver(this, audioReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        Log.i(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept running while the app is in use, so the broadcasts keep reaching it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stop();
        unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    /**
     * Resumes the paused sound if it belongs to the current effect; otherwise starts the current
     * effect's sound from the beginning. Nothing plays when no effect is set or it has no sound.
     */
    void play() {
        String name = BeldezaApp.EffectName;
        if (mediaPlayer != null && paused && name != null && name.equals(currentName)) {
            mediaPlayer.start();
            isPlaying = true;
            paused = false;
            return;
        }
        stop();
        if (name == null) {
            Log.w(TAG, "play: no effect set");
            return;
        }
        int resId = getResources().getIdentifier(soundName(name), "raw", getPackageName());
        if (resId == 0) {
            Log.w(TAG, "play: no sound for " + name);
            return;
        }
        mediaPlayer = MediaPlayer.create(this, resId);
        if (mediaPlayer == null) {
            Log.w(TAG, "play: cannot open sound for " + name);
            return;
        }
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
        currentName = name;
        sessionID = mediaPlayer.getAudioSessionId();
        isPlaying = true;
        paused = false;
    }

    void pause() {
        if (mediaPlayer != null && isPlaying) {
            mediaPlayer.pause();
            isPlaying = false;
            paused = true;
        }
    }

    /**
     * Stops and releases the player; safe to call when nothing plays.
     */
    void stop() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        currentName = null;
        sessionID = 0;
        isPlaying = false;
        paused = false;
    }

    /**
     * The raw resource of an effect's sound: "fx_" and its name in lower case with runs of other
     * characters as "_", e.g. "Candle Light" -> fx_candle_light.
     */
    static String soundName(String effectName) {
        return "fx_" + effectName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
    }
}
