/*
 * Turns sound into bulb colors in two modes, each run from its own dialog. In microphone mode,
 * mic() builds a dialog with three sliders. Once RECORD_AUDIO is granted, onOffMicrophone starts a
 * SoundMeter and a Handler loop that polls the amplitude every Transition(transitionIndex) ms,
 * maps it through Getbrigthness and hands a random hue at that brightness to the MusicSync
 * service. In cloud mode, cloud() creates a MediaPlayer, takes audio focus, watches calls and
 * audio-becoming-noisy events, and runs DownloadXmlTask to fill a song list; tapping a song
 * streams it and attaches a Visualizer whose capture frames start cloudSync tasks that send a
 * color straight to the bulbs. The dialog_type field carries the chosen mode across the permission
 * request, so a grant either toggles the microphone or opens cloud mode. itemType, read from the
 * activity intent, decides whether colors go to the bulb at one address or to each bulb in an
 * address list.
 */
package com.beldeza.smartshine.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.github.channguyen.rsv.RangeSliderView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.background.AudioService;
import com.beldeza.smartshine.background.MusicSync;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;
import com.beldeza.smartshine.sound.SoundMeter;
import com.beldeza.smartshine.util.Util;
import com.beldeza.smartshine.util.UtilDialog;
import com.beldeza.smartshine.util.Xmlparser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements OnAudioFocusChangeListener so requestAudioFocus and removeAudioFocus can pass the
 * fragment itself, and onAudioFocusChange then acts on the current player. Most state lives in
 * package-private fields shared by the dialogs, their listeners and the inner task classes.
 */
public class MusicFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener {


    /**
     * Passed with both requestPermissions calls in getPermissions and matched by the switch in
     * onRequestPermissionsResult; any value works as long as the two sides agree.
     */
    private static final int AUDIO_RECORDING_PERMISSION = 12;
    private static final String TAG = "MusicFragment";
    /**
     * brightnessIndex, transitionIndex and sensitivityIndex hold the slider indexes from the
     * microphone dialog.
     */
    int brightnessIndex, transitionIndex, sensitivityIndex;
    /**
     * Created in initParameters and used by showMusicInfo to open the info dialog.
     */
    UtilDialog utilDialog;
    /**
     * Label in the microphone dialog, assigned by mic(); onOffMicrophone and the dismiss listener
     * rewrite it to match isMicrophoneOn.
     */
    TextView RealTimeMusicSync;
    /**
     * Replaced with a new Bundle before each analytics event, so parameters from one event never
     * carry into the next.
     */
    private Bundle bundle;
    private FirebaseAnalytics analytics;
    /**
     * Filled by ButterKnife.bind in onCreateView, which has to run before initViews attaches its
     * click listener.
     */
    @BindView(R.id.music_mic_next)
    ImageView iv_mic;
    /**
     * Created fresh by each cloud() call, then released and set to null when the cloud dialog is
     * dismissed, which is why most handlers check it for null first.
     */
    MediaPlayer player;
    /**
     * Set by requestAudioFocus; removeAudioFocus returns false while it is still null.
     */
    private AudioManager audioManager;
    ImageView mic_image, next, previous;

    @BindView(R.id.music_cloud_next)
    ImageView iv_cloud;

    /**
     * Assigned each time mic() builds its dialog, so they refer to the views of the most recent
     * microphone dialog.
     */
    RangeSliderView brightness_slider, transition_slider, sensitivity_slider;
    SeekBar seekBarSensitivity, cloudseekbar;
    TextView tv_content;
    ListView lv_songs;
    ProgressBar loading, buffering;
    /**
     * Each new Visualizer is created after the previous one is released, in onPrepared and in
     * startSync. The cloud dialog's dismiss listener disables, releases and nulls it.
     */
    Visualizer visualizer;
    /**
     * Last magnitude computed by a capture callback; the callback passes it to a new cloudSync
     * task.
     */
    float magnitude;
    /**
     * Flipped by onOffMicrophone and forced to false by the microphone dialog's dismiss listener.
     * The polling loop ends on the first tick that finds it false.
     */
    boolean isMicrophoneOn;
    BeldezaBulbDevice bulbDevice;
    TextView song_title;
    ImageView ic_play;
    /**
     * Static, so the loaded list is shared by every instance of the fragment. It stays null until
     * DownloadXmlTask succeeds and goes back to null on cloud dismiss, and the play button reads
     * null as a list that hasn't loaded yet.
     */
    public static List<String> Songs;
    private DownloadXmlTask downloadXmlTask;
    private int itemType;
    private String address;
    private ArrayList<String> listAddress;
    /**
     * Read from the GroupID extra when itemType is 4321 and defaults to -1 when the extra is
     * absent; here it is only logged.
     */
    private long groupId = -1;
    /**
     * -1 means no track chosen. Within this class it leaves -1 only through a tap on the song
     * list, so any value of 0 or more also means that tap has installed the player's listeners.
     * Next, previous and completion keep it in 0 to Songs.size() - 1 by wrapping.
     */
    public int trackNum = -1;
    /**
     * Set to true only when the play button pauses a playing track, and back to false in
     * onPrepared and on cloud dismiss. While it is true the play button resumes instead of
     * reloading, and the buffering listeners keep the spinner hidden.
     */
    boolean Paused = false;
    /**
     * Set only when a call paused a player that was playing, so the idle state resumes just what
     * the call paused and not a track the user had paused.
     */
    private boolean ongoingCall = false;
    /**
     * Holds the most recently started color task; earlier tasks are no longer referenced here, so
     * the cancel calls reach only the newest one.
     */
    private cloudSync cloudSync;
    int last;

    /**
     * "mic", "cloud" or empty. It is set before a permission request and read in both
     * getPermissions and onRequestPermissionsResult to decide what a grant does; the dismiss
     * listeners clear it so a late result does nothing.
     */
    String dialog_type;
    PowerManager.WakeLock wakeLock;
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    /**
     * A new meter is made on every mic() call; onOffMicrophone starts and stops it, and the
     * microphone dismiss listener stops it.
     */
    private SoundMeter soundMeter;
    /**
     * Created in mic(). The no-argument Handler binds to the looper of the thread that runs the
     * click, so every post runs there.
     */
    Handler handler;

    /**
     * First posted by onOffMicrophone after Transition(transitionIndex) ms. Each tick hops to the
     * UI thread, reads the meter and feeds the amplitude to changeColors.
     */
    Runnable runnableAmplify = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "runnableAmplify");
            // Inside the inner runnable, this refers to the inner runnable, so each later tick
            // runs this body directly rather than runnableAmplify. handler carries this loop
            // alone, so removeCallbacksAndMessages(null) elsewhere removes whichever tick is
            // pending.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        double amplitude = soundMeter.getTheAmplitude();
                        Log.i(TAG, "theAmplitude: " + amplitude);
                        // The repost is queued before the microphone check, so each tick re-reads
                        // the transition slider through Transition(transitionIndex). When the
                        // microphone is off, the removeCallbacks below cancels that repost and the loop stops.
                        handler.postDelayed(this, Transition(transitionIndex));
                        if (!isMicrophoneOn) {
                            handler.removeCallbacks(this);
                        } else {
                            changeColors(amplitude);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * Written by the FFT capture handlers with the last scaled magnitude of a frame, and read by
     * speed() and GroupTempo().
     */
    double speed;
    /**
     * Fade step delay in ms, starting at 45. speed() and GroupTempo() overwrite and return it, and
     * updatecolor sleeps for it between steps.
     */
    public int tempo = 45;
    public ArrayList<Float> amp;

    /**
     * Registered by cloud() for ACTION_AUDIO_BECOMING_NOISY, which the platform sends when output
     * is about to move to the speaker, as on unplugging headphones. It pauses playback and stops
     * capture, so no new color tasks start; the cloud dismiss listener unregisters it.
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            player.pause();
            if (visualizer!=null){
                visualizer.setEnabled(false);
            }
        }
    };



    /**
     * Analytics is fetched here so it exists before onCreateView attaches the listeners that log
     * events.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getActivity());
    }

    /**
     * Binds views, reads the intent, then attaches listeners. initViews needs the views
     * ButterKnife fills, and the later color sends use the itemType and addresses that
     * initParameters sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.music, container, false);
        ButterKnife.bind(this, view);

        initParameters();

        initViews();

        return view;
    }


    /**
     * Builds and shows the microphone dialog but doesn't start listening; the microphone image
     * inside it starts and stops capture through the permission check. Each call resets the three
     * indexes to 0, 0 and 1 so the fields match the sliders' starting positions, and creates a new
     * SoundMeter and Handler. Any exception while building is printed and reported to Crashlytics.
     */
    void mic() {
        try {
            dialog_type = "mic";
            soundMeter = new SoundMeter();
            handler = new Handler();
            sensitivityIndex = 0;
            transitionIndex = 0;
            brightnessIndex = 1;
            final Dialog mic_dialog = new Dialog(getActivity(), R.style.PopupTheme);
            mic_dialog.getWindow().getAttributes().windowAnimations = R.anim.fade_in;
            mic_dialog.setContentView(R.layout.micrphone_dialog);
            mic_dialog.setCancelable(true);
            ImageView mic_iv_cancel = (ImageView) mic_dialog.findViewById(R.id.mic_iv_cancel);
            mic_image = (ImageView) mic_dialog.findViewById(R.id.dialog_music_iv_microphone);
            brightness_slider = mic_dialog.findViewById(R.id.music_brightness_slider);
            // Three positions give brightnessIndex and transitionIndex values from 0 to 2. The
            // sensitivity slider has two, so sensitivityIndex is 0 or 1.
            brightness_slider.setRangeCount(3);
            brightness_slider.setInitialIndex(brightnessIndex);
            brightness_slider.setSliderRadiusPercent(0.3f);

            transition_slider = mic_dialog.findViewById(R.id.music_transition_slider);
            transition_slider.setRangeCount(3);
            transition_slider.setInitialIndex(transitionIndex);
            transition_slider.setSliderRadiusPercent(0.3f);

            sensitivity_slider = mic_dialog.findViewById(R.id.music_sensitivity_slider);
            sensitivity_slider.setRangeCount(2);
            sensitivity_slider.setInitialIndex(sensitivityIndex);
            sensitivity_slider.setSliderRadiusPercent(0.3f);

            RealTimeMusicSync = (TextView) mic_dialog.findViewById(R.id.dialog_Real_Time_Music_Sync);


            // With dialog_type "mic", a permission that is already held toggles the microphone
            // right away; otherwise onRequestPermissionsResult toggles it once the user grants.
            mic_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPermissions();
                }
            });

            mic_iv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mic_dialog.dismiss();
                }
            });

            // The dismiss listener is attached after show and still runs, because dismissal comes
            // later through the cancel icon or, as the dialog is cancelable, the back key.
            mic_dialog.show();

            // Dismiss forces the microphone flag off, stops the meter and removes the polling
            // loop's pending tick.
            mic_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isMicrophoneOn = false;
                    mic_image.setImageResource(isMicrophoneOn ? R.drawable.microphone_on_256 : R.drawable.microphone_off_256);
                    RealTimeMusicSync.setText(isMicrophoneOn ? R.string.mic_on : R.string.mic_off);
                    if (soundMeter != null) {
                        try {

                            soundMeter.stop();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    handler.removeCallbacksAndMessages(null);
                    // Clearing dialog_type makes any later permission result skip the microphone
                    // toggle.
                    dialog_type = "";
                }
            });
            // The slide listeners only store the index and log it. The next poll tick picks up the
            // new value, since setColorWithBrightness reads brightnessIndex and sensitivityIndex
            // on every call.
            brightness_slider.setOnSlideListener(new RangeSliderView.OnSlideListener() {
                @Override
                public void onSlide(int index) {
                    brightnessIndex = index;
                    bundle = new Bundle();
                    bundle.putInt("brightness_slider", index);
                    analytics.logEvent("mic_sync", bundle);
                }
            });

            transition_slider.setOnSlideListener(new RangeSliderView.OnSlideListener() {
                @Override
                public void onSlide(int index) {
                    transitionIndex = index;
                    bundle = new Bundle();
                    bundle.putInt("transition_slider", index);
                    analytics.logEvent("mic_sync", bundle);
                }
            });
            sensitivity_slider.setOnSlideListener(new RangeSliderView.OnSlideListener() {
                @Override
                public void onSlide(int index) {
                    sensitivityIndex = index;
                    bundle = new Bundle();
                    bundle.putInt("sensitivity_slider", index);
                    analytics.logEvent("mic_sync", bundle);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }


    }


    /**
     * Sets up playback before the dialog: a new MediaPlayer, long-term audio focus, the call-state
     * listener and the noisy receiver, each of which the dismiss listener undoes. The dialog then
     * shows and DownloadXmlTask starts filling the list; nothing plays until a song is tapped. Any
     * failure is printed and reported to Crashlytics.
     */
    void cloud() {

        try {
            dialog_type = "cloud";
            player = new MediaPlayer();
            requestAudioFocus();
            callStateListener();
            registerBecomingNoisyReceiver();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            final Dialog cloud_dialog = new Dialog(getActivity(), R.style.PopupTheme);
            cloud_dialog.getWindow().getAttributes().windowAnimations = R.anim.fade_in;
            cloud_dialog.setContentView(R.layout.cloud_music);
            cloud_dialog.setCancelable(true);
            ImageView cloud_iv_cancel = (ImageView) cloud_dialog.findViewById(R.id.cloud_iv_cancel);
            lv_songs = (ListView) cloud_dialog.findViewById(R.id.cloud_song_list);
            loading = (ProgressBar) cloud_dialog.findViewById(R.id.cloud_music_progress);
            buffering = cloud_dialog.findViewById(R.id.cloud_buffering);
            tv_content = (TextView) cloud_dialog.findViewById(R.id.cloud_tv_content);
            cloudseekbar = cloud_dialog.findViewById(R.id.cloud_player_seekbar);
            song_title = cloud_dialog.findViewById(R.id.cloud_song_title);


            cloud_iv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cloud_dialog.dismiss();
                }
            });

            cloud_dialog.show();

            // Tears down in this order: the visualizer goes before the player because it is bound
            // to the player's audio session. Songs, Paused and trackNum go back to their start
            // values, so the next cloud() begins with no list and no track.
            cloud_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        if (player != null) {
                            if (visualizer != null) {
                                visualizer.setEnabled(false);
                                visualizer.release();
                                visualizer = null;
                            }
                            player.release();
                            player = null;

                        }


                        dialog_type = "";

                        // Cancels only the newest color task; older ones are not referenced and
                        // run to their end.
                        if (cloudSync != null) {
                            cloudSync.cancel(true);
                        }
                        Songs = null;
                        Paused = false;
                        trackNum = -1;
                        removeAudioFocus();
                        if (phoneStateListener != null) {
                            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                        }
                        // Unregistering comes last, so if registration had failed in cloud(), the
                        // throw here lands in the catch without skipping any earlier step.
                        getActivity().unregisterReceiver(becomingNoisyReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            ic_play = cloud_dialog.findViewById(R.id.cloud_ic_play);
            // Checks in order. A playing track is paused; no list yet or no track chosen shows a
            // toast; a track paused by this button resumes; anything else loads the chosen track.
            // Example: after a tap on row 2 and a pause from this button, Paused is true, so
            // start() resumes at the same position.
            ic_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (player != null) {
                        if (player.isPlaying()) {
                            Paused = true;
                            if (visualizer != null) {
                                visualizer.setEnabled(false);
                            }
                            player.pause();
                            ic_play.setImageResource(R.drawable.ic_play_white);
                            // This cancels only the newest task, if a frame has started one. Frames
                            // stop arriving because the visualizer was disabled above.
                            if (cloudSync != null) {
                                cloudSync.cancel(true);
                            }

                        } else if (Songs == null) {

                            Toast.makeText(getActivity(), "Please wait for songs to load", Toast.LENGTH_SHORT).show();
                        } else if (trackNum == -1) {
                            Toast.makeText(getActivity(), "Please select a song", Toast.LENGTH_SHORT).show();
                        } else if (Paused) {
                            player.start();
                            ic_play.setImageResource(R.drawable.ic_pause_white);
                            visualizer.setEnabled(true);

                        } else {
                            try {
                                // prepareAsync returns at once and playback starts later in the
                                // OnPreparedListener that the song-list tap installed; trackNum is
                                // not -1 here, so that tap has happened.
                                player.setDataSource("https://music-library.example/" + Util.UrlFormatter(Songs.get(trackNum)));
                                player.prepareAsync();
                                buffering.setVisibility(View.VISIBLE);


                                bundle = new Bundle();
                                bundle.putString("cloud_song", Songs.get(trackNum));
                                analytics.logEvent("cloud_sync", bundle);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }

                }
            });

            // Started after the views are found, because onPreExecute shows the loading bar and
            // hides tv_content.
            downloadXmlTask = new DownloadXmlTask();
            downloadXmlTask.execute("https://music-library.example/");

            next = cloud_dialog.findViewById(R.id.cloud_next);
            previous = cloud_dialog.findViewById(R.id.cloud_previous);
            // Next disables capture first so no frames arrive during the switch, then resets the
            // player, since setDataSource needs the idle state that reset gives. The index wraps:
            // with 5 songs, trackNum 4 becomes 5, equals the size and goes to 0. The list scrolls
            // to the new row, and prepareAsync leads to onPrepared as a tap would.
            next.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (trackNum != -1) {
                                    if (visualizer != null) {
                                        visualizer.setEnabled(false);
                                    }
                                    player.reset();
                                    trackNum = trackNum + 1;
                                    if (trackNum == Songs.size()) {
                                        trackNum = 0;
                                    }
                                    lv_songs.setSelection(trackNum);
                                    song_title.setText(Songs.get(trackNum));
                                    try {
                                        player.setDataSource("https://music-library.example/" + Util.UrlFormatter(Songs.get(trackNum)));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    player.prepareAsync();
                                    buffering.setVisibility(View.VISIBLE);
                                    bundle = new Bundle();
                                    bundle.putString("cloud_song", Songs.get(trackNum));
                                    analytics.logEvent("cloud_sync", bundle);

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }

                        }
                    });

            // Mirrors next in the other direction: with 5 songs, trackNum 0 becomes -1 and wraps
            // to 4. Because it first checks trackNum != -1, it does nothing before a song is
            // tapped.
            previous.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (trackNum != -1) {
                                    if (visualizer != null) {
                                        visualizer.setEnabled(false);
                                    }
                                    player.reset();
                                    trackNum = trackNum - 1;
                                    if (trackNum == -1) {
                                        trackNum = Songs.size() - 1;
                                    }
                                    lv_songs.setSelection(trackNum);
                                    song_title.setText(Songs.get(trackNum));
                                    try {
                                        player.setDataSource("https://music-library.example/" + Util.UrlFormatter(Songs.get(trackNum)));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    player.prepareAsync();
                                    buffering.setVisibility(View.VISIBLE);
                                    bundle = new Bundle();
                                    bundle.putString("cloud_song", Songs.get(trackNum));
                                    analytics.logEvent("cloud_sync", bundle);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }

                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }


    /**
     * The ItemType extra defaults to 1234 when absent, which takes the path that reads Address and
     * looks up one connected bulb; 4321 reads the Addresses list and GroupID. For any other value
     * address and listAddress stay null, and the color code sends nothing.
     */
    void initParameters() {
        utilDialog = new UtilDialog(getActivity());
        itemType = getActivity().getIntent().getIntExtra("ItemType", 1234);
        if (itemType == 1234) {
            address = getActivity().getIntent().getStringExtra("Address");
            // The lookup can return null if that bulb is not connected. changeColors and cloudSync
            // look it up again before each send, so a bulb connected later is still reached.
            bulbDevice = BeldezaApp.mapConnectedBulbs.get(address);
        } else if (itemType == 4321) {
            listAddress = getActivity().getIntent().getStringArrayListExtra("Addresses");
            groupId = getActivity().getIntent().getLongExtra("GroupID", -1);
            Log.i(TAG, "groupId: " + groupId);
        }
    }


    /**
     * Both buttons log to analytics and send START_SERVICE to MusicSync when no instance exists
     * yet. The mic button only opens its dialog. The cloud button sets dialog_type first and goes
     * through the permission check, as cloud mode's Visualizer also needs RECORD_AUDIO on the
     * platform.
     */
    void initViews() {

        iv_mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mic();
                bundle = new Bundle();
                bundle.putString("sync", "mic");
                analytics.logEvent("music_tab", bundle);

                // START_SERVICE is sent only while getInstance() is null, so a running service
                // gets no second start intent; setColorWithBrightness forwards colors only while
                // the instance exists.
                if (MusicSync.getInstance() == null) {
                    Intent serviceIntent = new Intent(getContext(), MusicSync.class);
                    serviceIntent.setAction(MusicSync.START_SERVICE);
                    getContext().startService(serviceIntent);
                }

            }
        });
        iv_cloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_type = "cloud";
                getPermissions();


                bundle = new Bundle();
                bundle.putString("color", "cloud");
                analytics.logEvent("music_tab", bundle);

                if (MusicSync.getInstance() == null) {
                    Intent serviceIntent = new Intent(getContext(), MusicSync.class);
                    serviceIntent.setAction(MusicSync.START_SERVICE);
                    getContext().startService(serviceIntent);
                }

            }
        });
    }


    /**
     * Goes through the permission check, which toggles only when dialog_type is "mic".
     */
    void toggleMicrophone() {
        getPermissions();

    }

    void showMusicInfo() {
        utilDialog.showDialog(R.string.music_info, 13);
    }

    /**
     * Flips the flag and updates the dialog's icon and text first, then starts or stops the meter.
     * The first poll tick waits one transition interval, e.g. 150 ms at transitionIndex 1.
     * Stopping clears every pending post on the handler, so the loop ends at once rather than on
     * its next tick. It relies on mic() having run, because it uses the meter, handler and views
     * that mic() creates.
     */
    void onOffMicrophone() {
        isMicrophoneOn = !isMicrophoneOn;
        mic_image.setImageResource(isMicrophoneOn ? R.drawable.microphone_on_256 : R.drawable.microphone_off_256);
        RealTimeMusicSync.setText(isMicrophoneOn ? R.string.mic_on : R.string.mic_off);

        try {

            if (isMicrophoneOn) {
                soundMeter.start();
                handler.postDelayed(runnableAmplify, Transition(transitionIndex));
            } else {
                soundMeter.stop();
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Cleans up whatever the dialogs left running. The player is reset and released. The
     * microphone is switched off through the same toggle, called only while it is on because the
     * toggle flips. STOP_SERVICE goes to MusicSync through startService, which delivers the action
     * to the running service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        try {

            if (player != null) {
                player.reset();
                player.release();
            }

            if (isMicrophoneOn) {
                onOffMicrophone();
            }

            if (MusicSync.getInstance() != null) {
                Intent serviceIntent = new Intent(getContext(), MusicSync.class);
                serviceIntent.setAction(MusicSync.STOP_SERVICE);
                getContext().startService(serviceIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Does one poll tick's work. An amplitude equal to the last one is skipped, so an unchanged
     * reading sends nothing. Otherwise one random RGB is drawn per tick and shared by every target
     * bulb, so a group changes to the same color together. In the list case the addresses are read
     * again from the intent on each tick, and bulbs missing from mapConnectedBulbs are passed
     * over.
     */
    private void changeColors(double theAmplitude) {
        try {
            if (recentValue == theAmplitude) {
                return;
            }
            recentValue = theAmplitude;
            Random rnd = new Random();
            int red = rnd.nextInt(256);
            int green = rnd.nextInt(256);
            int blue = rnd.nextInt(256);
            if (itemType == 1234) {
                bulbDevice = BeldezaApp.mapConnectedBulbs.get(address);
                if (bulbDevice != null) {

                    setColorWithBrightness(red, green, blue, bulbDevice, theAmplitude);

                }
            } else if (itemType == 4321) {
                listAddress = getActivity().getIntent().getStringArrayListExtra("Addresses");
                for (String deviceAddress : listAddress) {
                    BeldezaBulbDevice tempDevice = BeldezaApp.mapConnectedBulbs.get(deviceAddress);
                    if (tempDevice != null) {
                        setColorWithBrightness(red, green, blue, tempDevice, theAmplitude);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Last value a color was sent for. changeColors stores an amplitude here and cloudSync stores
     * a brightness, and each compares its next value against it.
     */
    double recentValue;

    /**
     * Converts the random RGB to HSV and replaces V with the level from Getbrigthness, keeping hue
     * and saturation. Example: red 255, green 0, blue 0 gives H 0, S 1, V 1; a brightness of 0.4
     * sets V to 0.4, and HSVToColor gives about 102, 0, 0. The color goes to MusicSync.Updatecolor
     * for that device and is dropped while the service has no instance.
     */
    void setColorWithBrightness(int red, int green, int blue, BeldezaBulbDevice device, double amplitude) {
        Log.i(TAG, "setColorWithBrightness value for deviceName: " + device.getDeviceMacAddress());
        Log.i(TAG, "setColorWithBrightness value: " + amplitude + " " + recentValue);
        Log.i(TAG, "rgb: " + red + ", " + green + ", " + blue);
        float[] hsvArray = new float[3];
        Color.RGBToHSV(red, green, blue, hsvArray);
        Log.i(TAG, "hsvArray: " + hsvArray[0] + ", " + hsvArray[1] + ", " + hsvArray[2]);
        float brightness = Getbrigthness(amplitude, sensitivityIndex, brightnessIndex);

        Log.i(TAG, "brightness: " + brightness);
        int value = (int) (10 * brightness);
        Log.i(TAG, "value: " + value);
        Log.i(TAG, "beer set view");
        hsvArray[2] = brightness;
        Log.i(TAG, "hsvArray: " + hsvArray[0] + ", " + hsvArray[1] + ", " + hsvArray[2]);
        Log.i(TAG, "RGBToHSV:" + Color.HSVToColor(hsvArray));
        if (MusicSync.getInstance() != null) {

            MusicSync.getInstance().Updatecolor(device, Color.HSVToColor(hsvArray));

        }
    }

    /**
     * Sends one color to one bulb and marks it on; any failure is printed rather than thrown.
     */
    class RunnableUpdateColor implements Runnable {
        BeldezaBulbDevice device;
        int color;

        RunnableUpdateColor(BeldezaBulbDevice device, int color) {
            this.device = device;
            this.color = color;
        }

        @Override
        public void run() {
            try {
                Log.i(TAG, "RunnableUpdateColor deviceName: " + device.getDeviceMacAddress());
                device.sendBulbColor(color, 0);
                device.setIsTurnedOn(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Fades the color down step by step, pausing by the current tempo between steps
    class updatecolor implements Runnable {
        int b;
        int g;
        int r;
        /**
         * Eleven steps from full down to 5 percent; the loop index 0 to 10 visits each of them
         * once.
         */
        int percent[] = {100, 90, 80, 70, 60, 50, 40, 30, 20, 10, 5};
        float[] hsvArray = new float[3];
        BeldezaBulbDevice device;
        int color;

        updatecolor(BeldezaBulbDevice device, int color) {
            this.device = device;
            this.color = color;
        }

        @Override
        public void run() {
            try {
                Log.i(TAG, "RunnableUpdateColor deviceName: " + device.getDeviceMacAddress());
                for (int i = 0; i <= 10; i++) {
                    // Integer math scales each channel: a red of 200 at 50 percent gives 100 and
                    // at 5 percent gives 10, while a red of 15 at 5 percent gives 0 because 75 /
                    // 100 truncates.
                    r = Color.red(color) * percent[i] / 100;
                    g = Color.green(color) * percent[i] / 100;
                    b = Color.blue(color) * percent[i] / 100;
                    int rgb = Color.rgb(r, g, b);
                    Log.i(TAG, "color" + color + ", rgb :" + r + ", " + g + ", " + b);
                    device.sendBulbColor(rgb, 0);
                    try {
                        // Each step waits speed() ms, which also recomputes tempo from the latest
                        // speed. If the first sleep is interrupted a second sleep runs, and an
                        // interrupt during that one reaches the outer catch and ends the fade
                        // before setIsTurnedOn.
                        Thread.sleep(speed());
                    } catch (InterruptedException e) {
                        Thread.sleep(speed());
                    }
                }
                device.setIsTurnedOn(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reacts to focus changes on the current player. The loss cases don't check player for null,
     * so a null player throws there and the catch absorbs it.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Regaining focus restarts a player that is not playing and restores the volume that
            // ducking below lowers to 10 percent.
            case AudioManager.AUDIOFOCUS_GAIN:
                try {
                    // resume playback
                    if (player != null) {
                        if (!player.isPlaying()) player.start();
                        player.setVolume(1.0f, 1.0f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            // A permanent loss stops the player. A transient loss only pauses it, keeping the
            // position for the gain case's start().
            case AudioManager.AUDIOFOCUS_LOSS:
                try {
                    if (player.isPlaying()) player.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                try {
                    if (player.isPlaying()) player.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            // Ducking lowers both channels to 10 percent and leaves playback running.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                try {
                    if (player.isPlaying()) player.setVolume(0.1f, 0.1f);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }


    /**
     * Maps a raw amplitude to a brightness with the sensitivity-0 table; the local sensitivity is
     * fixed at 0 and only logged. Ranges share their end points and the first match wins: 250
     * returns 0.0 from the first branch, while 260 falls to the second and returns 0.1. Negative
     * amplitudes and anything above 3000 reach the final 0.8.
     */
    float getBrightnessValue(double amplitude) {

        int sensitivity = 0;
        Log.i(TAG, "sensitivity: " + sensitivity);
        Log.i(TAG, "amplitude: " + amplitude);
        Log.i(TAG, "Manufacture: " + Build.MANUFACTURER);
        if (amplitude >= 0 && amplitude <= 250) {
            return 0.0f;
        } else if (amplitude >= 200 && amplitude <= 300) {
            return 0.1f;
        } else if (amplitude >= 300 && amplitude <= 700) {
            return 0f;
        } else if (amplitude >= 700 && amplitude <= 1000) {
            return 0.3f;
        } else if (amplitude >= 1000 && amplitude <= 1100) {
            return 0.1f;
        } else if (amplitude >= 1100 && amplitude <= 1400) {
            return 0.6f;
        } else if (amplitude >= 1400 && amplitude <= 1500) {
            return 0.1f;
        } else if (amplitude >= 1500 && amplitude <= 1800) {
            return 0.1f;
        } else if (amplitude >= 1800 && amplitude <= 1900) {
            return 0.1f;
        } else if (amplitude >= 1900 && amplitude <= 2200) {
            return 0.2f;
        } else if (amplitude >= 2200 && amplitude <= 2300) {
            return 0.1f;
        } else if (amplitude >= 2300 && amplitude <= 2600) {
            return 0.3f;
        } else if (amplitude >= 2600 && amplitude <= 2700) {
            return 0.1f;
        } else if (amplitude >= 2700 && amplitude <= 2900) {
            return 0.3f;
        } else if (amplitude >= 2900 && amplitude <= 3000) {
            return 0.1f;
        } else {
            return 0.8f;
        }
    }


    /**
     * Picks the table by sensitivityIndex. Any value other than 0, 1 or 2 returns 0.
     */
    float brightness(double amplitude) {


        int sensitivity = sensitivityIndex;
        Log.i(TAG, "sensitivity: " + sensitivity);
        Log.i(TAG, "amplitude: " + amplitude);
        Log.i(TAG, "Manufacture: " + Build.MANUFACTURER);

        if (sensitivity == 0) {
      // Sensitivity 0 alternates lit bands with dark bands up to 3000: 800 returns 0.3, 1050
      // returns 0, and anything above 3000 returns 0.8.
      if (amplitude >= 0 && amplitude <= 250) {
          return 0.0f;
      } else if (amplitude >= 200 && amplitude <= 300) {
          return 0.1f;
      } else if (amplitude >= 300 && amplitude <= 700) {
          return 0f;
      } else if (amplitude >= 700 && amplitude <= 1000) {
          return 0.3f;
      } else if (amplitude >= 1000 && amplitude <= 1100) {
          return 0f;
      } else if (amplitude >= 1100 && amplitude <= 1400) {
          return 0.6f;
      } else if (amplitude >= 1400 && amplitude <= 1500) {
          return 0f;
      } else if (amplitude >= 1500 && amplitude <= 1800) {
          return 0.1f;
      } else if (amplitude >= 1800 && amplitude <= 1900) {
          return 0f;
      } else if (amplitude >= 1900 && amplitude <= 2200) {
          return 0.2f;
      } else if (amplitude >= 2200 && amplitude <= 2300) {
          return 0f;
      } else if (amplitude >= 2300 && amplitude <= 2600) {
          return 0.3f;
      } else if (amplitude >= 2600 && amplitude <= 2700) {
          return 0f;
      } else if (amplitude >= 2700 && amplitude <= 2900) {
          return 0.3f;
      } else if (amplitude >= 2900 && amplitude <= 3000) {
          return 0f;
      } else {
          return 0.8f;
      }
        } else if (sensitivity == 1) {
            // Sensitivity 1 uses a finer scale up to 2500, and shared end points go to the earlier
            // branch: 60 returns 0 from the first band, while 80 returns 0.3.
            if (amplitude >= 0 && amplitude <= 75) {
                return 0f;
            } else if (amplitude >= 50 && amplitude <= 100) {
                return 0.3f;
            } else if (amplitude >= 100 && amplitude <= 200) {
                return 0f;
            } else if (amplitude >= 200 && amplitude <= 300) {
                return 0.4f;
            } else if (amplitude >= 300 && amplitude <= 400) {
                return 0f;
            } else if (amplitude >= 400 && amplitude <= 600) {
                return 0.5f;
            } else if (amplitude >= 600 && amplitude <= 700) {
                return 0f;
            } else if (amplitude >= 700 && amplitude <= 1000) {
                return 0.6f;
            } else if (amplitude >= 1000 && amplitude <= 1050) {
                return 0f;
            } else if (amplitude >= 1050 && amplitude <= 1200) {
                return 0.3f;
            } else if (amplitude >= 1200 && amplitude <= 1300) {
                return 0f;
            } else if (amplitude >= 1300 && amplitude <= 1600) {
                return 0.4f;
            } else if (amplitude >= 1600 && amplitude <= 1700) {
                return 0f;
            } else if (amplitude >= 1700 && amplitude <= 2000) {
                return 0.5f;
            } else if (amplitude >= 2000 && amplitude <= 2100) {
                return 0f;
            } else if (amplitude >= 2100 && amplitude <= 2250) {
                return 0.6f;
            } else if (amplitude >= 2250 && amplitude <= 2350) {
                return 0f;
            } else if (amplitude >= 2350 && amplitude <= 2500) {
                return 0.7f;
            } else {
                return 0.8f;
            }

        }else if (sensitivity ==2){

            // Sensitivity 2 starts lit at 0.5 for near silence and tops out at 1.0 above 1020. For
            // example, 30 and 100 both return 0, while 200 returns 0.7.
            if (amplitude >= 0 && amplitude <= 25) {
                return 0.5f;
            } else if (amplitude >= 25 && amplitude <= 50) {
                return 0f;
            } else if (amplitude >= 50 && amplitude <= 80) {
                return 0.6f;
            } else if (amplitude >= 80 && amplitude <= 140) {
                return 0f;
            } else if (amplitude >= 140 && amplitude <= 250) {
                return 0.7f;
            } else if (amplitude >= 250 && amplitude <= 320) {
                return 0f;
            } else if (amplitude >= 320 && amplitude <= 450) {
                return 0.8f;
            } else if (amplitude >= 450 && amplitude <= 520) {
                return 0f;
            } else if (amplitude >= 520 && amplitude <= 600) {
                return 0.9f;
            } else if (amplitude >= 600 && amplitude <= 670) {
                return 0f;
            } else if (amplitude >= 670 && amplitude <= 800) {
                return 0.9f;
            } else if (amplitude >= 800 && amplitude <= 870) {
                return 0f;
            } else if (amplitude >= 870 && amplitude <= 950) {
                return 0.9f;
            } else if (amplitude >= 950 && amplitude <= 1020) {
                return 0f;
            } else {
                return 1.0f;
            }
        }

        return 0f;

    }


    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Has three outcomes. Without the permission and with shouldShowRequestPermissionRationale
     * true, a non-cancelable alert must be acknowledged with OK before the request goes out.
     * Without the permission and no rationale, the request goes out at once. With the permission
     * already held, dialog_type picks the action straight away: "mic" toggles the microphone and
     * "cloud" opens cloud mode. The mic image and cloud button listeners set dialog_type before
     * calling.
     */
    void getPermissions() {
        Log.i(TAG, "getPermissions");
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "PERMISSION_GRANTED: false");

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.RECORD_AUDIO)) {
                Log.i(TAG, "shouldShowRequestPermissionRationale: true");
                Log.i(TAG, "Permission is not given.");
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();


                alertDialog.setTitle("Glowline");

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                AUDIO_RECORDING_PERMISSION);
                    }
                });


                alertDialog.setMessage("App needs the audio recording permission to sync lights with music.");


                // Not cancelable, so the request is reached only through OK.
                alertDialog.setCancelable(false);
                alertDialog.show();


            } else {
                Log.i(TAG, "shouldShowRequestPermissionRationale: false");
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        AUDIO_RECORDING_PERMISSION);

            }


        } else {
            Log.i(TAG, "PERMISSION_GRANTED: true");
            if (dialog_type.equals("mic")) {
                onOffMicrophone();
            } else if (dialog_type.equals("cloud")) {
                cloud();
            }
        }


    }

    /**
     * A grant repeats what getPermissions does when the permission is already held. A denial
     * clears dialog_type only for cloud, since the cloud dialog was never opened. The microphone
     * dialog is still showing, so "mic" is kept for another try from its image.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case AUDIO_RECORDING_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), "Permission granted", Toast.LENGTH_SHORT).show();
                    if (dialog_type.equals("mic")) {
                        onOffMicrophone();
                    } else if (dialog_type.equals("cloud")) {
                        cloud();
                    }

                } else {
                    Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_SHORT).show();
                    if (dialog_type.equals("cloud")) {
                        dialog_type = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Maps speed to the fade step delay in ms: above 0 gives 60, above 1 gives 50, above 2 gives
     * 40, above 3 gives 35, above 4 gives 30, above 5 gives 25, above 6 gives 20, above 7 gives
     * 15, above 8 gives 10, and above 10 gives 5. A value above 8 and up to 10 stays at 10. A
     * speed of 0 or less leaves tempo as it was, 45 at start.
     */
    public int speed() {


        try {

            Log.i(TAG, "average amp:" + speed);
            // The nested checks leave tempo at the deepest threshold passed: speed 4.5 passes 0
            // through 4 and stops at 30, while speed 11 goes through every level and ends at 5.
            if (speed > 0) {
                tempo = 60;
                if (speed > 1) {
                    tempo = 50;
                    if (speed > 2) {
                        tempo = 40;
                        if (speed > 3) {
                            tempo = 35;

                            if (speed > 4) {
                                tempo = 30;

                                if (speed > 5) {
                                    tempo = 25;
                                    if (speed > 6) {
                                        tempo = 20;

                                        if (speed > 7) {
                                            tempo = 15;
                                            if (speed > 8) {
                                                tempo = 10;

                                                if (speed > 10) {
                                                    tempo = 5;

                                                }
                                            }

                                        }

                                    }

                                }

                            }

                        }

                    }

                }


            }
            Log.i(TAG, "tempo:" + tempo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempo;
    }

    /**
     * Works like speed() with the group table: above 0 gives 50, stepping down to 10 above 10 and
     * 5 above 12. It writes the same tempo field, so whichever of the two ran last sets the value
     * the other returns when speed is not positive.
     */
    public int GroupTempo() {


        try {

            Log.i(TAG, "average amp:" + speed);
            // Example: speed 5.5 passes 0 through 5 and ends at 18, while speed 13 passes every
            // level and reaches 5.
            if (speed > 0) {
                tempo = 50;
                if (speed > 1) {
                    tempo = 40;
                    if (speed > 2) {
                        tempo = 30;
                        if (speed > 3) {
                            tempo = 25;

                            if (speed > 4) {
                                tempo = 20;

                                if (speed > 5) {
                                    tempo = 18;
                                    if (speed > 6) {
                                        tempo = 16;

                                        if (speed > 7) {
                                            tempo = 14;
                                            if (speed > 8) {
                                                tempo = 12;

                                                if (speed > 10) {
                                                    tempo = 10;

                                                    if (speed > 12) {
                                                        tempo = 5;

                                                    }
                                                }
                                            }

                                        }

                                    }

                                }

                            }

                        }

                    }

                }


            }
            Log.i(TAG, "tempo:" + tempo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempo;
    }


    /**
     * Opens a GET with a 15 s connect timeout and a 10 s read timeout and returns the body stream,
     * which the caller closes. For an error status, getInputStream throws an IOException, which
     * doInBackground turns into the "content not found" marker.
     */
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        return conn.getInputStream();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker. A
     * failure comes back as a one-element list holding a marker string, and onPostExecute tells
     * the three outcomes apart by comparing the first element.
     */
    private class DownloadXmlTask extends AsyncTask<String, Void, List<String>> {
        /**
         * Raw list reused for the marker; it is cleared first so it holds exactly one entry.
         */
        ArrayList empty = new ArrayList();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (tv_content.getVisibility() == View.VISIBLE) {

                tv_content.setVisibility(View.INVISIBLE);

            }

            loading.setIndeterminate(true);
            loading.setVisibility(View.VISIBLE);

        }

        @Override
        protected List<String> doInBackground(String... urls) {
            try {
                return loadXmlFromNetwork(urls[0]);
            } catch (IOException e) {

                empty.clear();
                empty.add("content not found");
                return empty;
            } catch (XmlPullParserException e) {

                empty.clear();
                empty.add("Parsing error");
                return empty;
            }
        }


        /**
         * The finally block closes the stream whether parsing succeeds or throws. Only after that
         * are the entry titles copied out, in the order the parser returned them.
         */
        private List<String> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
            InputStream stream = null;
            Xmlparser xmlparser = new Xmlparser();
            List<Xmlparser.Entry> entries;
            ArrayList<String> list = new ArrayList();

            try {
                stream = downloadUrl(urlString);
                entries = xmlparser.parse(stream);
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
            for (Xmlparser.Entry entry : entries) {
                list.add(entry.title);
            }
            return list;
        }

        /**
         * Hides the loading bar before anything else, then the list becomes Songs and the
         * adapter's data. An empty result makes get(0) throw, and the catch reports it, leaving
         * the list empty and Songs null, so the play button keeps asking to wait.
         */
        @Override
        protected void onPostExecute(final List<String> result) {
            try {
                loading.setVisibility(View.GONE);
                if (result.get(0).equals("Parsing error")) {
                    tv_content.setVisibility(View.VISIBLE);
                    tv_content.setText(R.string.network_error);
                } else if (result.get(0).equals("content not found")) {
                    tv_content.setVisibility(View.VISIBLE);
                    tv_content.setText(R.string.no_content);

                } else {
                    Songs = result;
                    ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), R.layout.song_item, R.id.tv_song_name, result);
                    lv_songs.setAdapter(arrayAdapter);
                    // Each tap installs fresh info, buffering and prepared listeners, replacing
                    // the previous ones, and then loads the tapped song.
                    lv_songs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // position matches the index in Songs because the adapter was built on
                            // the same list.
                            trackNum = position;
                            song_title.setText(result.get(position));
                            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                @Override
                                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                    // Info events drive the spinner: buffering start shows it
                                    // unless the track is paused, and buffering end hides it.
                                    // Returning false marks the event as not handled by this
                                    // listener.
                                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                                        if (Paused) {
                                            // skip
                                        } else {
                                            buffering.setVisibility(View.VISIBLE);
                                            buffering.setIndeterminate(true);
                                        }

                                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {

                                        buffering.setVisibility(View.GONE);

                                    }
                                    return false;
                                }
                            });

                            // Each buffering percent is compared with the previous report. 40
                            // followed by 40 means no progress and shows the spinner, 40 followed
                            // by 55 hides it, and 0 shows it unless paused. last is a field of
                            // this listener, so each new tap starts again from 0.
                            player.setOnBufferingUpdateListener(
                                    new MediaPlayer.OnBufferingUpdateListener() {
                                        int last = 0;

                                        @Override
                                        public void onBufferingUpdate(MediaPlayer mp, int percent) {
                                            if (percent == 0) {
                                                if (Paused) {
                                                    // skip
                                                } else {
                                                    buffering.setVisibility(View.VISIBLE);
                                                }

                                            } else {
                                                if (percent == last) {
                                                    if (Paused) {
                                                        // skip
                                                    } else {
                                                        buffering.setVisibility(View.VISIBLE);
                                                    }

                                                } else {
                                                    buffering.setVisibility(View.GONE);
                                                }
                                            }
                                            last = percent;
                                        }
                                    });

                            // A playing track is stopped and its capture disabled first. The reset
                            // then runs in every case, so setDataSource finds the idle state it
                            // requires.
                            try {
                                if (player.isPlaying()) {
                                    visualizer.setEnabled(false);
                                    player.stop();
                                    player.reset();
                                }
                                player.reset();
                                player.setDataSource("https://music-library.example/" + Util.UrlFormatter(result.get(position)));
                                player.prepareAsync();
                                buffering.setVisibility(View.VISIBLE);

                                bundle = new Bundle();
                                bundle.putString("cloud_song", result.get(position));
                                analytics.logEvent("cloud_sync", bundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Runs when prepareAsync finishes on any load path, since next,
                            // previous, the play button and completion all rely on this listener.
                            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    try {

                                        player.start();


                                        // A Visualizer is built on each prepare because it is
                                        // bound to the current player's audio session. Its capture
                                        // size is the largest the platform allows. The previous
                                        // one is released first.
                                        if (visualizer != null) {
                                            visualizer.release();
                                        }
                                        visualizer = new Visualizer(player.getAudioSessionId());
                                        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                                        visualizer.setDataCaptureListener(
                                                new Visualizer.OnDataCaptureListener() {
                                                    public void onWaveFormDataCapture(Visualizer visualizer,
                                                                                      byte[] bytes, int samplingRate) {

                                                        // On the waveform path only the first two samples
                                                        // are combined, e.g. 3 and 4 give 5. A zero result
                                                        // starts no task, and any other frame starts a new
                                                        // cloudSync.
                                                        magnitude = (float) Math.hypot(bytes[0], bytes[1]);


                                                        Log.i(TAG, "Wmagnitude " + magnitude);

                                                        if (magnitude == 0) {
                                                            return;
                                                        } else {
                                                            cloudSync = new cloudSync(magnitude);
                                                            cloudSync.execute();
                                                            try {
                                                                // The animated setProgress exists from API 24 (N),
                                                                // and older versions take the plain call.
                                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                                                    cloudseekbar.setProgress(player.getCurrentPosition());
                                                                } else {
                                                                    cloudseekbar.setProgress(player.getCurrentPosition(), true);
                                                                }

                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                    }

                                                    public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
                                                                                 int samplingRate) {

                                                        // Each pair of bytes becomes one magnitude scaled by
                                                        // ten, e.g. 3 and 4 give 50. The loop overwrites
                                                        // magnitude and speed on each pass, so after it they
                                                        // hold the last pair's value, which goes to the
                                                        // task.
                                                        for (int i = 0; i < bytes.length; i += 2) {
                                                            magnitude = (float) Math.hypot(bytes[i], bytes[i + 1]);
                                                            magnitude = magnitude * 10;
                                                            speed = magnitude;
                                                            double phase = Math.atan2(bytes[i + 1], bytes[i]);

                                                            Log.i(TAG, "Fmagnitude " + magnitude);

                                                        }

                                                        cloudSync = new cloudSync(magnitude);
                                                        cloudSync.execute();
                                                        try {
                                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                                                cloudseekbar.setProgress(player.getCurrentPosition());
                                                            } else {
                                                                cloudseekbar.setProgress(player.getCurrentPosition(), true);
                                                            }

                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }

                                                    }
                                                },
                                                Visualizer.getMaxCaptureRate() / 2, true, false);

                                        // Capture is enabled only after the listener is set. The
                                        // play button's resume and the call-idle case turn it back
                                        // on after pauses.
                                        visualizer.setEnabled(true);
                                        ic_play.setImageResource(R.drawable.ic_pause_white);
                                        // The seek bar's range becomes the duration in ms,
                                        // matching the getCurrentPosition values the capture
                                        // handlers write into it.
                                        cloudseekbar.setMax(player.getDuration());
                                        Paused = false;

                                        // On completion the next track loads the same way as with
                                        // the next button, wrapping to 0 after the last. This
                                        // listener is set again on each prepare, so the chain
                                        // continues through the list.
                                        player.setOnCompletionListener(
                                                new MediaPlayer.OnCompletionListener() {
                                                    @Override
                                                    public void onCompletion(MediaPlayer mp) {
                                                        trackNum = trackNum + 1;
                                                        if (trackNum == Songs.size()) {
                                                            trackNum = 0;
                                                        }
                                                        lv_songs.setSelection(trackNum);
                                                        visualizer.setEnabled(false);
                                                        player.reset();

                                                        try {
                                                            song_title.setText(Songs.get(trackNum));
                                                            player.setDataSource("https://music-library.example/" + Util.UrlFormatter(Songs.get(trackNum)));
                                                            player.prepareAsync();
                                                            buffering.setVisibility(View.VISIBLE);

                                                            bundle = new Bundle();
                                                            bundle.putString("cloud_song", Songs.get(trackNum));
                                                            analytics.logEvent("cloud_sync", bundle);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }

                                                    }
                                                });
                                        // Returning false makes MediaPlayer call the completion
                                        // listener after an error, so a failing track advances to
                                        // the next one.
                                        player.setOnErrorListener(
                                                new MediaPlayer.OnErrorListener() {
                                                    @Override
                                                    public boolean onError(MediaPlayer mp, int what, int extra) {
                                                        Log.i(TAG, what + " " + extra);
                                                        return false;
                                                    }
                                                });

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // If setup fails here, the user sees a toast and the
                                        // exception is reported to Crashlytics.
                                        Toast.makeText(getActivity(), "Please wait for the sync to start", Toast.LENGTH_SHORT).show();
                                        Crashlytics.logException(e);
                                    }
                                }
                            });


                        }
                    });


                }

            } catch (Exception e) {

                Crashlytics.logException(e);

            }
        }

    }


    /**
     * The constructor runs on the thread that creates the task, which is a capture callback's, and
     * computes the brightness from the magnitude there. doInBackground then picks a random hue at
     * that brightness and sends it with sendBulbColor directly to the bulbs, without going through
     * MusicSync. Unlike the microphone path, this brightness does not depend on the sliders.
     */
    class cloudSync extends AsyncTask {
        int percent[] = {100, 90, 80, 70, 60, 50, 40, 30, 20, 10, 5};
        int color;
        float brightness;

        public cloudSync(float magnitude) {
            brightness = cloud_brightness(magnitude);
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            try {
                // Reads the field, which holds the newest task and not necessarily this one. Once
                // cancel(true) has been called on the newest task, any task that reaches this
                // check afterwards sends nothing.
                if (MusicFragment.this.cloudSync.isCancelled()) {

                } else {

                    // Consecutive frames in the same band send nothing: magnitudes 95 and 98 both
                    // give 0.05, so the second task returns here. recentValue is a double, so the
                    // float brightness is widened before the compare.
                    if (recentValue == brightness) {
                        return null;
                    }
                    recentValue = brightness;

                    Random rnd = new Random();
                    int red = rnd.nextInt(256);
                    int green = rnd.nextInt(256);
                    int blue = rnd.nextInt(256);
                    float[] hsvArray = new float[3];
                    Color.RGBToHSV(red, green, blue, hsvArray);
                    hsvArray[2] = brightness;
                    color = Color.HSVToColor(hsvArray);

                    if (itemType == 1234) {
                        bulbDevice = BeldezaApp.mapConnectedBulbs.get(address);
                        if (bulbDevice != null) {
                            bulbDevice.sendBulbColor(color, 0);
                            bulbDevice.setIsTurnedOn(true);
                        }

                    } else if (itemType == 4321) {
                        // A missing Addresses extra leaves listAddress null, and the task returns
                        // without sending.
                        if (listAddress == null) {
                            return null;
                        }
                        for (String deviceAddress : listAddress) {
                            BeldezaBulbDevice tempDevice = BeldezaApp.mapConnectedBulbs.get(deviceAddress);
                            if (tempDevice != null) {
                                tempDevice.sendBulbColor(color, 0);
                                tempDevice.setIsTurnedOn(true);
                            }
                        }


                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Rounds to the nearest integer and uses bands 10 wide, where the first upper bound that fits
     * wins. For example, 104.6 rounds to 105 and returns 0.3, 60 or less gives 0.01, and anything
     * above 180 gives 0.1. The band from 171 to 175 returns 1.01, just above the 0 to 1 range of
     * V.
     */
    private float cloud_brightness(float magnitude) {
        int mag = Math.round(magnitude);
        Log.i(TAG, "magnitude rounded " + mag);

        if (mag <= 60) {
            return .01f;
        } else if (mag <= 70) {
            return .04f;
        } else if (mag <= 80) {
            return .08f;
        } else if (mag <= 90) {
            return .1f;
        } else if (mag <= 100) {
            return .05f;
        } else if (mag <= 110) {
            return .3f;
        } else if (mag <= 120) {
            return .1f;
        } else if (mag <= 130) {
            return .5f;
        } else if (mag <= 140) {
            return .1f;
        } else if (mag <= 150) {
            return .7f;
        } else if (mag <= 160) {
            return .1f;
        } else if (mag <= 170) {
            return .9f;
        } else if (mag <= 175) {
            return 1.01f;
        } else if (mag <= 180) {
            return 0.01f;
        } else {
            return 0.1f;
        }
    }

    /**
     * sensitivity (sensitivityIndex, 0 or 1 from its two-position slider) picks the amplitude
     * scale: up to 3000 for 0 and up to 1020 for 1. brightness (brightnessIndex, 0 to 2) picks the
     * level set, so the same amplitude gets brighter as brightnessIndex rises. Example: sensitivity
     * 0, brightness 2, amplitude 1200 gives 0.4. Any other sensitivity returns 0.1, and so does an unknown brightness index.
     */
    float Getbrigthness(double amplitude, int sensitivity, int brightness) {

        // Low Brightness
        if (sensitivity == 0) {
            // Within each table the ranges share end points and the first match wins. So 250 stays
            // 0 at every brightness level, while 275 gives 0.01, 0.1 and 0.1 for levels 0, 1 and
            // 2.
            if (brightness == 0) {
                if (amplitude >= 0 && amplitude <= 250) {
                    return 0.0f;
                } else if (amplitude >= 200 && amplitude <= 300) {
                    return 0.01f;
                } else if (amplitude >= 300 && amplitude <= 700) {
                    return 0f;
                } else if (amplitude >= 700 && amplitude <= 1000) {
                    return 0.02f;
                } else if (amplitude >= 1000 && amplitude <= 1100) {
                    return 0f;
                } else if (amplitude >= 1100 && amplitude <= 1400) {
                    return 0.05f;
                } else if (amplitude >= 1400 && amplitude <= 1500) {
                    return 0f;
                } else if (amplitude >= 1500 && amplitude <= 1800) {
                    return 0.1f;
                } else if (amplitude >= 1800 && amplitude <= 1900) {
                    return 0f;
                } else if (amplitude >= 1900 && amplitude <= 2200) {
                    return 0.2f;
                } else if (amplitude >= 2200 && amplitude <= 2300) {
                    return 0f;
                } else if (amplitude >= 2300 && amplitude <= 2600) {
                    return 0.3f;
                } else if (amplitude >= 2600 && amplitude <= 2700) {
                    return 0f;
                } else if (amplitude >= 2700 && amplitude <= 2900) {
                    return 0.2f;
                } else if (amplitude >= 2900 && amplitude <= 3000) {
                    return 0f;
                } else {
                    return 0.3f;
                }
            } else if (brightness == 1) {
                if (amplitude >= 0 && amplitude <= 250) {
                    return 0.0f;
                } else if (amplitude >= 200 && amplitude <= 300) {
                    return 0.1f;
                } else if (amplitude >= 300 && amplitude <= 700) {
                    return 0f;
                } else if (amplitude >= 700 && amplitude <= 1000) {
                    return 0.2f;
                } else if (amplitude >= 1000 && amplitude <= 1100) {
                    return 0f;
                } else if (amplitude >= 1100 && amplitude <= 1400) {
                    return 0.3f;
                } else if (amplitude >= 1400 && amplitude <= 1500) {
                    return 0f;
                } else if (amplitude >= 1500 && amplitude <= 1800) {
                    return 0.4f;
                } else if (amplitude >= 1800 && amplitude <= 1900) {
                    return 0f;
                } else if (amplitude >= 1900 && amplitude <= 2200) {
                    return 0.5f;
                } else if (amplitude >= 2200 && amplitude <= 2300) {
                    return 0f;
                } else if (amplitude >= 2300 && amplitude <= 2600) {
                    return 0.6f;
                } else if (amplitude >= 2600 && amplitude <= 2700) {
                    return 0f;
                } else if (amplitude >= 2700 && amplitude <= 2900) {
                    return 0.5f;
                } else if (amplitude >= 2900 && amplitude <= 3000) {
                    return 0f;
                } else {
                    return 0.6f;
                }
            } else if (brightness == 2) {
                // Level 2 lights more bands than the others: 500 returns 0.2 here but 0 at levels
                // 0 and 1.
                if (amplitude >= 0 && amplitude <= 250) {
                    return 0.0f;
                } else if (amplitude >= 200 && amplitude <= 300) {
                    return 0.1f;
                } else if (amplitude >= 300 && amplitude <= 700) {
                    return 0.2f;
                } else if (amplitude >= 700 && amplitude <= 1000) {
                    return 0.3f;
                } else if (amplitude >= 1000 && amplitude <= 1100) {
                    return 0f;
                } else if (amplitude >= 1100 && amplitude <= 1400) {
                    return 0.4f;
                } else if (amplitude >= 1400 && amplitude <= 1500) {
                    return 0f;
                } else if (amplitude >= 1500 && amplitude <= 1800) {
                    return 0.5f;
                } else if (amplitude >= 1800 && amplitude <= 1900) {
                    return 0f;
                } else if (amplitude >= 1900 && amplitude <= 2200) {
                    return 0.6f;
                } else if (amplitude >= 2200 && amplitude <= 2300) {
                    return 0f;
                } else if (amplitude >= 2300 && amplitude <= 2600) {
                    return 0.7f;
                } else if (amplitude >= 2600 && amplitude <= 2700) {
                    return 0f;
                } else if (amplitude >= 2700 && amplitude <= 2900) {
                    return 0.8f;
                } else if (amplitude >= 2900 && amplitude <= 3000) {
                    return 0.9f;
                } else {
                    return 1.0f;
                }
            }
        }

        //medium Brightness
        else if (sensitivity == 1) {
            // Sensitivity 1 uses bands that end at 1020, so quieter input lights the bulb: 400
            // gives 0.1, 0.3 and 0.5 for levels 0, 1 and 2.
            if (brightness == 0) {
                if (amplitude >= 0 && amplitude <= 25) {
                    return 0.01f;
                } else if (amplitude >= 25 && amplitude <= 50) {
                    return 0f;
                } else if (amplitude >= 50 && amplitude <= 80) {
                    return 0.02f;
                } else if (amplitude >= 80 && amplitude <= 140) {
                    return 0f;
                } else if (amplitude >= 140 && amplitude <= 250) {
                    return 0.05f;
                } else if (amplitude >= 250 && amplitude <= 320) {
                    return 0f;
                } else if (amplitude >= 320 && amplitude <= 450) {
                    return 0.1f;
                } else if (amplitude >= 450 && amplitude <= 520) {
                    return 0f;
                } else if (amplitude >= 520 && amplitude <= 600) {
                    return 0.2f;
                } else if (amplitude >= 600 && amplitude <= 670) {
                    return 0f;
                } else if (amplitude >= 670 && amplitude <= 800) {
                    return 0.2f;
                } else if (amplitude >= 800 && amplitude <= 870) {
                    return 0f;
                } else if (amplitude >= 870 && amplitude <= 950) {
                    return 0.3f;
                } else if (amplitude >= 950 && amplitude <= 1020) {
                    return 0f;
                } else {
                    return 0.3f;
                }
            } else if (brightness == 1) {
                if (amplitude >= 0 && amplitude <= 25) {
                    return 0.01f;
                } else if (amplitude >= 25 && amplitude <= 50) {
                    return 0f;
                } else if (amplitude >= 50 && amplitude <= 80) {
                    return 0.1f;
                } else if (amplitude >= 80 && amplitude <= 140) {
                    return 0f;
                } else if (amplitude >= 140 && amplitude <= 250) {
                    return 0.2f;
                } else if (amplitude >= 250 && amplitude <= 320) {
                    return 0f;
                } else if (amplitude >= 320 && amplitude <= 450) {
                    return 0.3f;
                } else if (amplitude >= 450 && amplitude <= 520) {
                    return 0f;
                } else if (amplitude >= 520 && amplitude <= 600) {
                    return 0.4f;
                } else if (amplitude >= 600 && amplitude <= 670) {
                    return 0f;
                } else if (amplitude >= 670 && amplitude <= 800) {
                    return 0.5f;
                } else if (amplitude >= 800 && amplitude <= 870) {
                    return 0f;
                } else if (amplitude >= 870 && amplitude <= 950) {
                    return 0.6f;
                } else if (amplitude >= 950 && amplitude <= 1020) {
                    return 0f;
                } else {
                    return 0.6f;
                }
            } else if (brightness == 2) {
                if (amplitude >= 0 && amplitude <= 25) {
                    return 0.1f;
                } else if (amplitude >= 25 && amplitude <= 50) {
                    return 0f;
                } else if (amplitude >= 50 && amplitude <= 80) {
                    return 0.2f;
                } else if (amplitude >= 80 && amplitude <= 140) {
                    return 0f;
                } else if (amplitude >= 140 && amplitude <= 250) {
                    return 0.3f;
                } else if (amplitude >= 250 && amplitude <= 320) {
                    return 0.4f;
                } else if (amplitude >= 320 && amplitude <= 450) {
                    return 0.5f;
                } else if (amplitude >= 450 && amplitude <= 520) {
                    return 0f;
                } else if (amplitude >= 520 && amplitude <= 600) {
                    return 0.6f;
                } else if (amplitude >= 600 && amplitude <= 670) {
                    return 0.7f;
                } else if (amplitude >= 670 && amplitude <= 800) {
                    return 0.8f;
                } else if (amplitude >= 800 && amplitude <= 870) {
                    return 0f;
                } else if (amplitude >= 870 && amplitude <= 950) {
                    return 0.9f;
                } else if (amplitude >= 950 && amplitude <= 1020) {
                    return 0f;
                } else {
                    return 1.0f;
                }
            }
        } else {
            return 0.1f;

        }
        return 0.1f;
    }

    /**
     * Sets the poll interval in ms for the microphone loop. Index 0 gives 250, about 4 ticks a
     * second; 1 gives 150; and 2 gives 50, about 20 ticks a second. Any other value falls back to
     * 250.
     */
    int Transition(int transitionIndex) {
        if (transitionIndex == 0) {
            return 250;
        } else if (transitionIndex == 1) {
            return 150;
        } else if (transitionIndex == 2) {
            return 50;
        } else {
            return 250;
        }
    }

    /**
     * Registered on getContext(). While the fragment is attached that is its host activity, the
     * same object the dismiss listener unregisters from through getActivity(). If registration
     * fails, the error is printed and cloud mode carries on without the receiver.
     */
    private void registerBecomingNoisyReceiver() {

        try {
            //register after getting audio focus
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            getContext().registerReceiver(becomingNoisyReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Asks for long-term focus on the music stream and keeps the AudioManager for
     * removeAudioFocus.
     */
    private boolean requestAudioFocus() {
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            //Focus gained
            return true;
        }
        //Could not gain focus
        return false;
    }

    /**
     * Returns false without a call when focus was never requested; otherwise it abandons focus for
     * this listener and reports whether the platform granted that.
     */
    private boolean removeAudioFocus() {
        return audioManager != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.abandonAudioFocus(this);
    }


    /**
     * Keeps the manager and the listener so the cloud dismiss listener can stop them with
     * LISTEN_NONE. Off-hook and ringing pause a playing track and its capture. Idle resumes only
     * when ongoingCall shows the pause came from a call.
     */
    private void callStateListener() {
        // Get the telephony manager
        telephonyManager =
                (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        //Starting listening for PhoneState changes
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    //if at least one call exists or the phone is ringing
                    //pause the MediaPlayer
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (player != null && player.isPlaying()) {

                            player.pause();
                            if (visualizer != null) {
                                visualizer.setEnabled(false);
                            }
                            ongoingCall = true;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Phone idle. Start playing.
                        if (player != null) {
                            if (ongoingCall) {
                                ongoingCall = false;
                                player.start();
                                if (visualizer != null) {
                                    visualizer.setEnabled(true);
                                }

                            }
                        }
                        break;
                }
            }
        };
        // Register the listener with the telephony manager
        // Listen for changes to the device call state.
        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Steps down from 60 at 0 to 20 at 10, then has a separate band from 2200 to 3000. Anything
     * between 10 and 2200, above 3000 or negative returns 40. Shared end points go to the earlier
     * branch: 3 returns 50, and 3.5 returns 45.
     */
    int getTempo(double amplitude) {
        if (amplitude >= 0 && amplitude <= 1) {
            return 60;
        } else if (amplitude >= 1 && amplitude <= 2) {
            return 55;
        } else if (amplitude >= 2 && amplitude <= 3) {
            return 50;
        } else if (amplitude >= 3 && amplitude <= 4) {
            return 45;
        } else if (amplitude >= 4 && amplitude <= 5) {
            return 40;
        } else if (amplitude >= 5 && amplitude <= 6) {
            return 36;
        } else if (amplitude >= 6 && amplitude <= 7) {
            return 34;
        } else if (amplitude >= 7 && amplitude <= 8) {
            return 30;
        } else if (amplitude >= 8 && amplitude <= 9) {
            return 25;
        } else if (amplitude >= 9 && amplitude <= 10) {
            return 20;

        } else if (amplitude >= 2200 && amplitude <= 2300) {
            return 18;
        } else if (amplitude >= 2300 && amplitude <= 2600) {
            return 16;
        } else if (amplitude >= 2600 && amplitude <= 2700) {
            return 14;
        } else if (amplitude >= 2700 && amplitude <= 2900) {
            return 10;
        } else if (amplitude >= 2900 && amplitude <= 3000) {
            return 5;
        } else {
            return 40;
        }


    }

    /**
     * Uses the sensitivity-0 amplitude bands and steps from 65 down to 5. For example, 250 returns
     * 65 through the first band, while 260 returns 60. Negative amplitudes and anything above 3000
     * return 40.
     */
    int groupTempo(double amplitude) {
        if (amplitude >= 0 && amplitude <= 250) {
            return 65;
        } else if (amplitude >= 200 && amplitude <= 300) {
            return 60;
        } else if (amplitude >= 300 && amplitude <= 700) {
            return 55;
        } else if (amplitude >= 700 && amplitude <= 1000) {
            return 50;
        } else if (amplitude >= 1000 && amplitude <= 1100) {
            return 45;
        } else if (amplitude >= 1100 && amplitude <= 1400) {
            return 40;
        } else if (amplitude >= 1400 && amplitude <= 1500) {
            return 35;
        } else if (amplitude >= 1500 && amplitude <= 1800) {
            return 30;
        } else if (amplitude >= 1800 && amplitude <= 1900) {
            return 25;
        } else if (amplitude >= 1900 && amplitude <= 2200) {
            return 20;
        } else if (amplitude >= 2200 && amplitude <= 2300) {
            return 18;
        } else if (amplitude >= 2300 && amplitude <= 2600) {
            return 14;
        } else if (amplitude >= 2600 && amplitude <= 2700) {
            return 12;
        } else if (amplitude >= 2700 && amplitude <= 2900) {
            return 10;
        } else if (amplitude >= 2900 && amplitude <= 3000) {
            return 5;
        }

        return 40;
    }

    /**
     * Attaches the same kind of capture handlers to the session in AudioService.sessionID instead
     * of the local player. It writes to cloudseekbar and ic_play and reads player for the
     * duration, so it needs cloud() and a track load to have set these up. Unlike the player path,
     * a zero waveform magnitude still starts a task, which cloud_brightness maps to 0.01.
     */
    public void startSync() {
        if (visualizer != null) {
            visualizer.release();
        }
        visualizer = new Visualizer(AudioService.sessionID);
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        visualizer.setDataCaptureListener(
                new Visualizer.OnDataCaptureListener() {
                    public void onWaveFormDataCapture(Visualizer visualizer,
                                                      byte[] bytes, int samplingRate) {

                        magnitude = (float) Math.hypot(bytes[0], bytes[1]);


                        Log.i(TAG, "Wmagnitude " + magnitude);

                        cloudSync = new cloudSync(magnitude);
                        cloudSync.execute();
                        try {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                cloudseekbar.setProgress(player.getCurrentPosition());
                            } else {
                                cloudseekbar.setProgress(player.getCurrentPosition(), true);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
                                                 int samplingRate) {

                        for (int i = 0; i < bytes.length; i += 2) {
                            magnitude = (float) Math.hypot(bytes[i], bytes[i + 1]);
                            magnitude = magnitude * 10;
                            speed = magnitude;
                            double phase = Math.atan2(bytes[i + 1], bytes[i]);
                            Log.i(TAG, "Fmagnitude " + magnitude);

                        }
                        cloudSync = new cloudSync(magnitude);
                        cloudSync.execute();
                        try {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                cloudseekbar.setProgress(player.getCurrentPosition());
                            } else {
                                cloudseekbar.setProgress(player.getCurrentPosition(), true);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                Visualizer.getMaxCaptureRate() / 2, true, false);

        visualizer.setEnabled(true);
        ic_play.setImageResource(R.drawable.ic_pause_white);
        cloudseekbar.setMax(player.getDuration());
        AudioService.paused = false;

    }
}
