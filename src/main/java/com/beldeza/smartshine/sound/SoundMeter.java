package com.beldeza.smartshine.sound;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

/**
 * Listens to the microphone for the music sync. The caller needs RECORD_AUDIO, starts the meter,
 * polls getTheAmplitude on its own clock and stops the meter when done.
 */
public class SoundMeter {
    private static final String TAG = "SoundMeter";

    /**
     * 44.1 kHz mono 16-bit PCM is the one format every device must record.
     */
    private static final int SAMPLE_RATE = 44100;

    private AudioRecord audioRecord;
    private short[] buffer;
    /**
     * Samples in one blocking read (before API 23): one minimum buffer, a few tens of ms.
     */
    private int blockingReadSize;
    /**
     * The last peak read. It is returned again while no new samples have arrived.
     */
    private double lastAmplitude;

    /**
     * Opens the microphone and starts recording. A second start while recording changes nothing.
     * Throws IllegalStateException when the microphone cannot be opened (no permission, or it is
     * in use).
     */
    public void start() {
        if (audioRecord != null) {
            return;
        }
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Half a second of sound (two bytes a sample), more than the slowest poll (250 ms) lets
        // pile up, so nothing is lost between polls.
        int bufferSize = Math.max(minSize, SAMPLE_RATE);
        Log.i(TAG, "start minBufferSize: " + minSize + ", bufferSize: " + bufferSize);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IllegalStateException("microphone could not be opened");
        }
        record.startRecording();
        // One read can take everything the recorder holds.
        buffer = new short[bufferSize / 2];
        blockingReadSize = Math.max(1, Math.min(buffer.length, minSize / 2));
        lastAmplitude = 0;
        audioRecord = record;
    }

    /**
     * Stops recording and frees the microphone. Safe to call when not started.
     */
    public void stop() {
        if (audioRecord == null) {
            return;
        }
        try {
            audioRecord.stop();
        } finally {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * The peak of the samples recorded since the last call, 0 to 32768 (16-bit PCM), or 0 when
     * the meter is not running. From API 23 the read does not block, so a poll on the UI thread
     * never waits for the microphone, and when nothing new has arrived the previous peak is
     * returned. Before API 23 it waits for one minimum buffer of sound.
     */
    public double getTheAmplitude() {
        if (audioRecord == null) {
            return 0;
        }
        int read;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            read = audioRecord.read(buffer, 0, buffer.length, AudioRecord.READ_NON_BLOCKING);
        } else {
            read = audioRecord.read(buffer, 0, blockingReadSize);
        }
        if (read <= 0) {
            Log.i(TAG, "getTheAmplitude read: " + read);
            return lastAmplitude;
        }
        int max = 0;
        for (int i = 0; i < read; i++) {
            int value = Math.abs(buffer[i]);
            if (value > max) {
                max = value;
            }
        }
        lastAmplitude = max;
        return max;
    }
}
