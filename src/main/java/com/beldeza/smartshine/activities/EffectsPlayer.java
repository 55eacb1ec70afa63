/*
 * Shows a themed list of lighting effects and plays the chosen one on a single bulb or on a group
 * of bulbs, depending on the starting intent's extras. onCreate binds the views and reads the
 * intent in initParameters. initViews then fills mListEffects through prepareThemes and wires the
 * list adapter, play button, volume bar and mute toggle. Tapping a row restarts audio through
 * broadcast intents, records the name in BeldezaApp.EffectName, and starts one background task for
 * each connected target device. Each task clears any running effect, sends red, green and blue
 * data, then sends the effect and marks the bulb on and running. Playback state is read from the
 * static AudioService.isPlaying flag.
 */
package com.beldeza.smartshine.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldeza.smartshine.R;
import com.beldeza.smartshine.background.AudioService;
import com.beldeza.smartshine.ble.BulbsGroup;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;
import com.beldeza.smartshine.util.Util;
import com.beldeza.smartshine.vos.BulbEffect;
import com.beldeza.smartshine.vos.Effect;

import java.util.ArrayList;

public class EffectsPlayer extends AppCompatActivity {
    private static final String TAG = "EffectsPlayerActivity";
    @BindView(R.id.player_toolbar)
    protected Toolbar toolbar;
    @BindView(R.id.effects_player_lv)
    protected ListView lv_effects;
    @BindView(R.id.layout_effect_control)
    protected RelativeLayout rl_view;
    @BindView(R.id.effects_player_tv_name)
    protected TextView tv_name;
    @BindView(R.id.effects_player_iv_play)
    protected ImageView iv_play;
    @BindView(R.id.effects_player_iv_volume)
    protected ImageView iv_volume;
    @BindView(R.id.effects_player_volume)
    protected SeekBar volume;

    /**
     * Holds the same list object as mListEffects, so adapter row positions match indexes into that
     * list.
     */
    private EffectsAdapter mEffectsAdapter;
    private AudioManager audio;
    /**
     * Set in initViews as the inverse of AudioService.isPlaying; setImage only logs it.
     */
    private boolean isPaused = false;
    /**
     * Stays -1 unless a group is opened.
     */
    private long groupId = -1;
    @BindView(R.id.toolbar_tv_title)
    TextView tvTitle;
    private BeldezaBulbDevice bulbDevice;
    /**
     * Group member addresses, read only when itemType is 4321.
     */
    private ArrayList<String> listAddress;
    private BulbsGroup bulbsGroup;
    private String address;
    /**
     * Any value other than the two handled codes leaves both bulbDevice and listAddress unset, so
     * a tap then sends nothing to any bulb.
     */
    private int itemType;
    /**
     * Must be non-null: prepareThemes switches on it and initViews calls equals on it, and both
     * throw on null.
     */
    private String EffectType;
    /**
     * True while this screen treats the music stream as muted, either from the mute toggle or
     * because the volume is zero.
     */
    private boolean mute = false;
    boolean themeSelected = false;
    /**
     * Read by the adapter, the tap handler and the tasks by index, and filled by prepareThemes.
     */
    private ArrayList<Effect> mListEffects = new ArrayList<>();
    private FirebaseAnalytics analytics;
    /**
     * Replaced with a new Bundle on every tap before the analytics event is logged.
     */
    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effects_player);
        // Binding must follow setContentView so the views exist. initParameters must run before
        // initViews, which reads EffectType and audio.
        ButterKnife.bind(this);
        analytics = FirebaseAnalytics.getInstance(this);
        initParameters();
        initViews();
    }
    /**
     * Reads the target from the intent. The device or group is fetched from the connected maps at
     * this moment and is null if it is not connected.
     */
    void initParameters() {
        // 1234: single bulb, 4321: group of bulbs
        itemType = getIntent().getIntExtra("ItemType", 1234);
        EffectType = getIntent().getStringExtra("Effect Type");
        if (itemType == 1234) {
            address = getIntent().getStringExtra("Address");
            bulbDevice = BeldezaApp.mapConnectedBulbs.get(address);

        } else if (itemType == 4321) {
            listAddress = getIntent().getStringArrayListExtra("Addresses");
            groupId = getIntent().getLongExtra("GroupID", -1);
            bulbsGroup = BeldezaApp.mapConnectedGroups.get(groupId);

        }
        // Needed by initViews, which reads the music stream's volume range.
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    }

    void initViews(){

        // Fills the list before the adapter below reads its size.
        this.prepareThemes();

        setSupportActionBar(toolbar);
        // The action bar's own title is hidden because tvTitle shows EffectType instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        tvTitle.setText(EffectType);
         iv_play.setOnClickListener(new Effect_control());

        // For strobe, the play and volume panel is hidden and the warning dialog is shown every
        // time the screen opens.
        if(EffectType.equals("Strobe Effect")){
            rl_view.setVisibility(View.GONE);
            StrobeDialog();
        }
        else{
            rl_view.setVisibility(View.VISIBLE);

        }

        // Only the label set here lasts; the icon is replaced just below by the one that matches
        // AudioService.isPlaying.
        if(BeldezaApp.EffectName==null){
            tv_name.setText("No Effects");
            iv_play.setImageResource(R.drawable.ic_play_btn);
        }
        else {
            tv_name.setText(BeldezaApp.EffectName);
            iv_play.setImageResource(R.drawable.ic_pause_btn);
        }




        if(AudioService.isPlaying){
            iv_play.setImageResource(R.drawable.ic_pause_btn);
            isPaused=false;
        }
        else {
            iv_play.setImageResource(R.drawable.ic_play_btn);
            isPaused =true;
        }




        mEffectsAdapter = new EffectsAdapter(this, mListEffects);
        lv_effects.setAdapter(mEffectsAdapter);

        // The bar's range equals the stream's index range, so progress is the volume index. For
        // example, with a max of 15, moving the bar to 7 sets volume index 7.
        volume.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Calls to setProgress also fire this listener, so the mute toggle's setProgress calls
        // change the stream volume and the icon too.
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A flags value of 0 shows no system volume UI.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                if (volume.getProgress() == 0) {
                    iv_volume.setImageResource(R.drawable.ic_volume_off);
                } else if (volume.getProgress() > 0) {
                    iv_volume.setImageResource(R.drawable.ic_volume_full);
                    // Raising the volume above zero lifts a mute that was set earlier.
                    if (mute) {
                        audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
                        mute = false;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The starting mute state comes from the current volume, not from any saved setting.
        if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            iv_volume.setImageResource(R.drawable.ic_volume_off);
            mute = true;
        } else {
            iv_volume.setImageResource(R.drawable.ic_volume_full);
            mute = false;
        }
        // Muting saves the bar position in AudioService.last before zeroing the bar. For example,
        // at 8, last becomes 8 and the listener sets the volume to 0. Unmuting calls
        // setProgress(8), and the listener sees mute still true, unmutes the stream and clears
        // mute before this branch sets it again.
        iv_volume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mute) {
                    audio.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    iv_volume.setImageResource(R.drawable.ic_volume_off);
                    AudioService.last = volume.getProgress();
                    volume.setProgress(0);
                    mute = true;
                } else {
                    audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    iv_volume.setImageResource(R.drawable.ic_volume_full);
                    volume.setProgress(AudioService.last);
                    mute = false;
                }
            }
        });

        lv_effects.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    themeSelected=true;
                    Effect effect = mListEffects.get(position);


                    // Mode 1 broadcasts stop if audio is playing, then play, and shows the name
                    // with the pause icon and no blinking.
                    PlaySound(effect.getName(),1);



                    if (itemType == 1234) {
                        // The device is looked up again because the connection may have changed
                        // since initParameters; if it is not connected, nothing is sent.
                        bulbDevice = BeldezaApp.mapConnectedBulbs.get(address);
                        if (bulbDevice != null) {
                            new backgroundEffect(bulbDevice, effect).execute();
                        }
                    } else if (itemType == 4321) {
                        Log.i(TAG, "No of devices in group: " + listAddress.size());
                        // One task per address; addresses that are not in the connected map are
                        // skipped.
                        for (String address : listAddress) {
                            BeldezaBulbDevice device = BeldezaApp.mapConnectedBulbs.get(address);
                            if (device != null) {
                                Log.i(TAG, "Change state for: " + device.getDeviceMacAddress());
                                // AsyncTask.execute runs tasks one after another on a serial
                                // executor. Each BulbEffect task takes at least 800 ms, so with
                                // three bulbs the last one starts its effect about 1.6 s after the
                                // first.
                                new backgroundEffect(device, effect).execute();
                            }
                        }
                    }
                    // The event is logged with the effect name whether or not any bulb was
                    // reached.
                    bundle = new Bundle();
                    bundle.putString("Effect_name",effect.getName());
                    analytics.logEvent("Effect_played",bundle);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Only logs when the phone-state permission is missing; it does not request it.
        check_permission();
    }
    /**
     * Closed with OK or, because it is cancelable, with the back key.
     */
    void StrobeDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning");
        builder.setMessage("Strobe effect is not recommended for people suffering with Photosensitive epilepsy, as it can trigger seizure in some cases. For normal users we recommend to use it for short time.");
        builder.setPositiveButton("OK", null);
        builder.setCancelable(true);
        builder.create();
        builder.show();
    }

    /**
     * Maps the title to modes 0 to 4, then each mode to a pair of icon and name resource arrays.
     * One BulbEffect is built per name, with effect and RGB data that Util looks up by that name.
     * Icons pair with names by index, and an icon entry with no resource gives id 0. An unknown
     * title gives mode -1 and an empty list.
     */
    void prepareThemes(){
        // Clearing first keeps repeated calls from adding duplicates.
        mListEffects.clear();
        Log.i(TAG, EffectType);

        int mode=-1;
        switch (EffectType) {
            case "Let's Romance":
                mode=0;
                break;

            case "Let's Party":
                mode=1;
                break;
            case "Kids Party":
                mode=2;
                break;
            case "Sleep Better":
                mode=3;
                break;
            case "Strobe Effect":
                mode=4;
                break;
            default:
                mode=-1;

        }
        switch (mode) {
            case 0:
                TypedArray romanceImages = getResources().obtainTypedArray(R.array.romance_images);
                String[] romanceEffects = getResources().getStringArray(R.array.romance_effect);

                for (int i = 0; i < romanceEffects.length; i++) {
                    BulbEffect effect = new BulbEffect(romanceImages.getResourceId(i, 0), romanceEffects[i], Util.getEffectsData(romanceEffects[i]), Util.getEffectRGBData(romanceEffects[i]));
                    mListEffects.add(effect);
                }
                // A TypedArray must be recycled once its values have been read.
                romanceImages.recycle();
                break;

            case 1:
                TypedArray partyImages = getResources().obtainTypedArray(R.array.fast_images);
                String[] partyEffects = getResources().getStringArray(R.array.fast_effect);
                for (int i = 0; i < partyEffects.length; i++) {
                    BulbEffect effect = new BulbEffect(partyImages.getResourceId(i, 0), partyEffects[i], Util.getEffectsData(partyEffects[i]), Util.getEffectRGBData(partyEffects[i]));
                    mListEffects.add(effect);
                }
                partyImages.recycle();
                break;

            case 2:
                TypedArray kidsImages = getResources().obtainTypedArray(R.array.kids_images);
                String[] kidsEffects = getResources().getStringArray(R.array.kids_effects);
                for (int i = 0; i < kidsEffects.length; i++) {
                    BulbEffect effect = new BulbEffect(kidsImages.getResourceId(i, 0), kidsEffects[i], Util.getEffectsData(kidsEffects[i]), Util.getEffectRGBData(kidsEffects[i]));
                    mListEffects.add(effect);
                }
                kidsImages.recycle();
                break;

            case 3:
                TypedArray sleepImages = getResources().obtainTypedArray(R.array.sleep_images);
                String[] sleepEffects = getResources().getStringArray(R.array.sleep_effect);
                for (int i = 0; i < sleepEffects.length; i++) {
                    BulbEffect effect = new BulbEffect(sleepImages.getResourceId(i, 0), sleepEffects[i], Util.getEffectsData(sleepEffects[i]), Util.getEffectRGBData(sleepEffects[i]));
                    mListEffects.add(effect);
                }
                sleepImages.recycle();
                break;

            case 4:
                TypedArray strobeImages = getResources().obtainTypedArray(R.array.strobe_images);
                String[] strobeEffects = getResources().getStringArray(R.array.strobe_names);
                for (int i = 0; i < strobeEffects.length; i++) {
                    BulbEffect effect = new BulbEffect(strobeImages.getResourceId(i, 0), strobeEffects[i], Util.getEffectsData(strobeEffects[i]), Util.getEffectRGBData(strobeEffects[i]));
                    mListEffects.add(effect);
                }
                strobeImages.recycle();
                break;
        }

        Log.d(TAG, "No of themes: " + mListEffects.size());
    }

    void check_permission(){
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);

      if (permission != PackageManager.PERMISSION_GRANTED) {
          Log.i(TAG, "PERMISSION_GRANTED: false");
      }
    }

    /**
     * Any playing audio is stopped first. Mode 0 only records the name and plays. Mode 1 also
     * updates the label and icon and stops the blinking. Any other mode leaves only the stop.
     */
    void PlaySound(String name,int mode){
        try {
            if (AudioService.isPlaying) {
                stop();
            }
            switch (mode) {
                case 0:
                    BeldezaApp.EffectName = name;
                    play();
                    break;
                case 1:
                    tv_name.setText(name);
                    play();
                    iv_play.setImageResource(R.drawable.ic_pause_btn);
                    BeldezaApp.EffectName = name;
                    tv_name.clearAnimation();
                    tv_name.setAlpha(1);
                    break;


            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Toggles on AudioService.isPlaying, not isPaused. While pausing, the label blinks with a 300
     * ms fade that reverses and repeats until it is resumed.
     */
    void setImage() {
        Animation fadeIn = new AlphaAnimation(0, 1);

        if (AudioService.isPlaying) {
            iv_play.setImageResource(R.drawable.ic_play_btn);
            Log.i(TAG, "pausing media " + isPaused);
            pause();
            fadeIn.setDuration(300);
            fadeIn.setStartOffset(20);
            fadeIn.setRepeatMode(Animation.REVERSE);
            fadeIn.setRepeatCount(Animation.INFINITE);
            tv_name.startAnimation(fadeIn);
        } else {
            iv_play.setImageResource(R.drawable.ic_pause_btn);
            play();
            tv_name.clearAnimation();
            tv_name.setAlpha(1);
            Log.i(TAG, "starting media ,is paused" + isPaused);
        }
    }
    /**
     * These three only broadcast an action with no extras; whatever receives it does the work, so
     * the UI changes without waiting for playback.
     */
    void play() {
        sendBroadcast(new Intent("com.beldeza.smartshine.audioservice.PlayNewAudio"));
    }

    void pause() {
        sendBroadcast(new Intent("com.beldeza.snartshine.audioservice.PauseAudio"));
    }

    void stop() {
        sendBroadcast(new Intent("com.beldeza.snartshine.audioservice.StopAudio"));
    }



    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up arrow in the toolbar closes this screen.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void sendEffect(int index) {
        try {

            // Random red, green and blue data is chosen from Util using the effect's icon id and
            // is shared by every task started below.
            byte[][] list = Util.getRandomEffects(mListEffects.get(index).getIconId(),this);

            if (itemType == 1234) {
                bulbDevice = BeldezaApp.mapConnectedBulbs.get(address);

                new randomEffect(bulbDevice, this, index, list).execute();
                Log.i(TAG, "Change state for: " + bulbDevice.getDeviceMacAddress());
            } else if (itemType == 4321) {
                Log.i(TAG, "No of devices in group: " + listAddress.size());
                for (String address : listAddress) {
                    BeldezaBulbDevice device = BeldezaApp.mapConnectedBulbs.get(address);
                    Log.i(TAG, "Change state for: " + device.getDeviceMacAddress());
                    new randomEffect(device, this, index, list).execute();
                }
            }



        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing added gives a menu with no items.
        return true;
    }

    /**
     * Play button handler; every click flips between pause and play through setImage.
     */
    class Effect_control implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setImage();
        }
    }

    /**
     * Wraps the list by reference, so getCount reflects its current size. getItemId returns 0 for
     * every row, so rows are told apart by position.
     */
    public class EffectsAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Effect> listEffects;

        public EffectsAdapter(Context ctx, ArrayList<Effect> listEffects) {
            this.listEffects = listEffects;
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return this.listEffects.size();
        }

        @Override
        public Effect getItem(int position) {
            return this.listEffects.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Only new rows are inflated and given a ViewHolder; recycled rows reuse the holder
            // kept in their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.themes_listview, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }

            Effect effect = getItem(position);

            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.ivType.setImageResource(effect.getIconId());
            holder.tvName.setText(effect.getName());

            return convertView;
        }

        class ViewHolder {
            @BindView(R.id.listview_iv_type)
            ImageView ivType;
            @BindView(R.id.listview_scene_name)
            TextView tvName;

            /**
             * ButterKnife fills ivType and tvName through the matching _ViewBinding class.
             */
            public ViewHolder(View view) {
                ButterKnife.bind(this, view);
            }
        }
    }

    /**
     * Runs the same steps as backgroundEffect, but with RGB data from the caller, and reads the
     * effect from mListEffects at pos on the worker thread.
     */
    private class randomEffect extends AsyncTask {
        private int pos;
        private byte[][] list;
        private Context ctx;
        private BeldezaBulbDevice bulbDevice;

        public randomEffect(BeldezaBulbDevice bulbDevice, Context ctx, int index, byte[][] list) {
            this.bulbDevice = bulbDevice;
            this.ctx = ctx;
            this.pos = index;
            this.list = list;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                Effect selectedEffect = mListEffects.get(pos);


                Log.i(TAG, "isEffectRunning: " + bulbDevice.isEffectRunning());
                // A running effect is replaced with the "No Effects" data before the new one is
                // sent.
                if (bulbDevice.isEffectRunning()) {
                    bulbDevice.setEffect(Util.getEffectsData("No Effects"), "No Effects");

                }
                if (selectedEffect.getName().equals("No Effects")) {
                    bulbDevice.setEffectRunning(false);
                }
                try {
                    // There is a 500 ms pause after the stop, then 100 ms between each color
                    // value, so at least 800 ms pass before setEffect.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!selectedEffect.getName().equals("No Effects")) {
                    bulbDevice.setRValue(list[0]);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    bulbDevice.setGValue(list[1]);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    bulbDevice.setBValue(list[2]);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    bulbDevice.setEffect(selectedEffect.getEffectData(), selectedEffect.getName());
                    bulbDevice.setIsTurnedOn(true);
                    bulbDevice.setEffectRunning(true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }
    }
    /**
     * Sets the stream volume only; unlike the listener in initViews, it changes neither the icon
     * nor mute.
     */
    private class OnSeekbarListener implements  SeekBar.OnSeekBarChangeListener{

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Being static, the task holds only the device and the effect, not the activity.
     */
    static class backgroundEffect extends AsyncTask {

        BeldezaBulbDevice bdevice;
        Effect effect;

        public backgroundEffect(BeldezaBulbDevice bdevice, Effect effect) {
            this.bdevice = bdevice;
            this.effect = effect;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {


                Log.i(TAG, "isEffectRunning: " + bdevice.isEffectRunning());
                if (bdevice.isEffectRunning()) {
                    bdevice.setEffect(Util.getEffectsData("No Effects"), "No Effects");

                }
                if (effect.getName().equals("No Effects")) {
                    bdevice.setEffectRunning(false);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!effect.getName().equals("No Effects")) {
                    // Only a BulbEffect carries RGB data. Other effects skip to the final 100 ms
                    // wait, so they reach setEffect after 600 ms instead of 800 ms.
                    if (effect instanceof BulbEffect) {
                        byte[][] list = ((BulbEffect) effect).getRgbData();
                        bdevice.setRValue(list[0]);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        bdevice.setGValue(list[1]);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        bdevice.setBValue(list[2]);
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    bdevice.setEffect(effect.getEffectData(), effect.getName());
                    bdevice.setIsTurnedOn(true);
                    bdevice.setEffectRunning(true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Follows the same steps as backgroundEffect, but also stops audio through the activity and
     * returns right after clearing for "No Effects". Its sleeps block whichever thread runs it.
     */
    class SetEffectRunnable implements Runnable {

        BeldezaBulbDevice device;
        Effect effect;

        SetEffectRunnable(BeldezaBulbDevice device, Effect effect) {
            this.device = device;
            this.effect = effect;
        }

        @Override
        public void run() {
            if (AudioService.isPlaying) {
                stop();
            }
            Log.i(TAG, "isEffectRunning: " + device.isEffectRunning());
            if (device.isEffectRunning()) {
                device.setEffect(Util.getEffectsData("No Effects"), "No Effects");

            }
            if (effect.getName().equals("No Effects")) {
                device.setEffectRunning(false);
                return;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!effect.getName().equals("No Effects")) {
                if (effect instanceof BulbEffect) {
                    byte[][] list = ((BulbEffect) effect).getRgbData();
                    device.setRValue(list[0]);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    device.setGValue(list[1]);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    device.setBValue(list[2]);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                device.setEffect(effect.getEffectData(), effect.getName());
                device.setIsTurnedOn(true);
                device.setEffectRunning(true);
            }
        }
    }



}
