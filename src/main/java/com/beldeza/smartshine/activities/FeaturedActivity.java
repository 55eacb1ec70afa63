/*
 * Plays featured effects and applies featured scenes to the bulb or group named by the ItemType,
 * Address, Addresses and GroupID extras. onCreate reads those extras in initParameters, and
 * initViews then builds both lists from resource arrays in prepareFeatured before attaching
 * adapters over the same ArrayList objects. Clicks go to playEffect or applyScene, and both of
 * these resolve addresses through targetBulbs against BeldezaApp.mapConnectedBulbs, so only bulbs
 * that are connected at that moment receive anything. The player state lives in statics
 * (BeldezaApp.EffectName, AudioService.isPlaying and AudioService.last), which lets the player
 * show an effect that was started on another screen.
 */
package com.beldeza.smartshine.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldeza.smartshine.R;
import com.beldeza.smartshine.background.AudioService;
import com.beldeza.smartshine.background.SendColor;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;
import com.beldeza.smartshine.util.Util;
import com.beldeza.smartshine.vos.BulbEffect;
import com.beldeza.smartshine.vos.FeaturedScenes;

import java.util.ArrayList;

/**
 * Featured effects and featured scenes for one bulb or a group. An effect plays as in
 * EffectsPlayer (R, G and B rows, then the effect, with its sound through AudioService's
 * broadcasts and the same player controls). A scene gives a group its colours one per bulb in
 * turn, and a single bulb its first colour.
 */
public class FeaturedActivity extends AppCompatActivity {

    private static final String TAG = "FeaturedActivity";

    /**
     * ButterKnife.bind in onCreate fills these views, so they are null before it runs.
     */
    @BindView(R.id.featured_toolbar) Toolbar toolbar;
    @BindView(R.id.featured_layout_list_1) ListView effectList;
    @BindView(R.id.featured_layout_list_2) ListView sceneList;
    @BindView(R.id.toolbar_tv_title) TextView tv_title;
    @BindView(R.id.featured_linear_player) RelativeLayout player_layout;
    @BindView(R.id.featured_player_tv_name) TextView tv_effect_title;
    @BindView(R.id.featured_player_iv_play) ImageView iv_play;
    @BindView(R.id.featured_player_iv_volume) ImageView iv_volume;
    @BindView(R.id.featured_player_volume) SeekBar volume_bar;
    @BindView(R.id.featured_layout_textView) TextView tv_theme;
    @BindView(R.id.featured_player_view) View featured_view;
    @BindView(R.id.featured_relative_inner) RelativeLayout inner_layout;

    private int itemType;
    /**
     * This is set only for ItemType 1234.
     */
    private String address;
    /**
     * These two are set only for ItemType 4321, and stay null and -1 otherwise.
     */
    private ArrayList<String> listAddress;
    private long groupId = -1;
    private AudioManager audio;
    /**
     * This tracks whether this screen has muted the music stream. initPlayer sets it from the
     * current volume, and the volume listeners keep it in step.
     */
    private boolean mute = false;

    /**
     * The adapters hold these same list objects, so prepareFeatured fills them in place and the
     * lists are final.
     */
    private final ArrayList<BulbEffect> mListEffects = new ArrayList<>();
    private final ArrayList<FeaturedScenes> mListScenes = new ArrayList<>();
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_featured);
        ButterKnife.bind(this);
        analytics = FirebaseAnalytics.getInstance(this);

        // initParameters must come first, because initPlayer uses audio.
        initParameters();
        initViews();
    }

    void initParameters() {
        // 1234: single bulb, 4321: group of bulbs
        itemType = getIntent().getIntExtra("ItemType", 1234);
        if (itemType == 1234) {
            address = getIntent().getStringExtra("Address");
        } else if (itemType == 4321) {
            listAddress = getIntent().getStringArrayListExtra("Addresses");
            groupId = getIntent().getLongExtra("GroupID", -1);
        }
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    void initViews() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        tv_title.setText(R.string.featured_effects);
        tv_theme.setText(R.string.featured_scenes);

        // The lists must be filled before the adapters are set, so the adapters see the items on
        // their first layout.
        prepareFeatured();
        effectList.setAdapter(new FeaturedAdapter(this, mListEffects));
        sceneList.setAdapter(new FeaturedAdapter(this, mListScenes));
        effectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index mListEffects directly, because the adapter shows exactly this
                // list in the same order.
                playEffect(mListEffects.get(position));
            }
        });
        sceneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                applyScene(mListScenes.get(position));
            }
        });

        initPlayer();
    }

    /**
     * Effects by name and icon (featured_effect / featured_images), scenes by name, icon and a
     * colour list each (featured_scene_names / _icons / _colors), all paired by index.
     */
    void prepareFeatured() {
        // The lists are cleared first, so a second call rebuilds them instead of appending
        // duplicates.
        mListEffects.clear();
        // getResourceId(i, 0) gives 0 when featured_images has no resource at index i.
        TypedArray images = getResources().obtainTypedArray(R.array.featured_images);
        String[] names = getResources().getStringArray(R.array.featured_effect);
        for (int i = 0; i < names.length; i++) {
            // Util looks up the effect data and RGB data by the effect's name, so the names must
            // be ones Util knows.
            mListEffects.add(new BulbEffect(images.getResourceId(i, 0), names[i],
                    Util.getEffectsData(names[i]), Util.getEffectRGBData(names[i])));
        }
        // A TypedArray must be recycled after use. images is not read again after this.
        images.recycle();

        mListScenes.clear();
        String[] sceneNames = getResources().getStringArray(R.array.featured_scene_names);
        TypedArray icons = getResources().obtainTypedArray(R.array.featured_scene_icons);
        TypedArray colorLists = getResources().obtainTypedArray(R.array.featured_scene_colors);
        for (int i = 0; i < sceneNames.length; i++) {
            // Each entry of featured_scene_colors is itself an array resource. Its id is taken
            // from the outer array and opened as a second TypedArray.
            TypedArray colors = getResources().obtainTypedArray(colorLists.getResourceId(i, 0));
            ArrayList<Integer> sceneColors = new ArrayList<>();
            for (int c = 0; c < colors.length(); c++) {
                // An entry that cannot be read as a colour becomes Color.WHITE.
                sceneColors.add(colors.getColor(c, Color.WHITE));
            }
            colors.recycle();
            mListScenes.add(new FeaturedScenes(icons.getResourceId(i, 0), sceneNames[i], sceneColors));
        }
        icons.recycle();
        colorLists.recycle();
        // The effect and scene counts are logged here.
        Log.d(TAG, "featured effects: " + mListEffects.size() + ", scenes: " + mListScenes.size());
    }

    /**
     * Same controls as EffectsPlayer's: play/pause by AudioService.isPlaying, mute keeping the
     * level in AudioService.last, and the music stream's volume on the bar.
     */
    void initPlayer() {
        // The player appears only when some effect name has already been set, for example by an
        // earlier EffectsPlayer or Featured screen.
        showPlayer(BeldezaApp.EffectName != null);
        tv_effect_title.setText(BeldezaApp.EffectName == null ? getString(R.string.featured_no_effect) : BeldezaApp.EffectName);
        iv_play.setImageResource(AudioService.isPlaying ? R.drawable.ic_pause_btn : R.drawable.ic_play_btn);
        iv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlay();
            }
        });

        // The bar's range is the music stream's range, so a bar position is a stream volume index.
        volume_bar.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume_bar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also runs for setProgress calls made by the code, because fromUser is not
                // checked. The mute button's setProgress(0) therefore also sets the stream to 0
                // and shows the off icon.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                iv_volume.setImageResource(progress == 0 ? R.drawable.ic_volume_off : R.drawable.ic_volume_full);
                // Moving the bar above 0 while muted lifts the mute, so sound returns without
                // pressing the volume icon.
                if (progress > 0 && mute) {
                    audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    mute = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The screen counts as muted on entry only when the stream volume is already 0.
        mute = audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
        iv_volume.setImageResource(mute ? R.drawable.ic_volume_off : R.drawable.ic_volume_full);
        iv_volume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mute) {
                    audio.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    // The level is saved before the bar is zeroed. For example, at level 7, last
                    // becomes 7, the bar goes to 0, and unmuting later restores 7.
                    AudioService.last = volume_bar.getProgress();
                    volume_bar.setProgress(0);
                    mute = true;
                } else {
                    audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    // If last is 0, the bar stays at 0 and the icon stays off.
                    volume_bar.setProgress(AudioService.last);
                    mute = false;
                }
            }
        });
    }

    /**
     * The player and its divider show once an effect has been chosen.
     */
    void showPlayer(boolean show) {
        player_layout.setVisibility(show ? View.VISIBLE : View.GONE);
        // The divider view follows the player, so neither shows without the other.
        featured_view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Pausing makes the effect's name blink until play resumes, as in EffectsPlayer.
     */
    void togglePlay() {
        if (AudioService.isPlaying) {
            iv_play.setImageResource(R.drawable.ic_play_btn);
            sendBroadcast(new Intent(AudioService.Broadcast_PAUSE_AUDIO));
            // The alpha goes from 0 to 1 over 300 ms and then reverses, so the name fades out and
            // in every 600 ms until clearAnimation.
            Animation blink = new AlphaAnimation(0, 1);
            blink.setDuration(300);
            blink.setRepeatMode(Animation.REVERSE);
            blink.setRepeatCount(Animation.INFINITE);
            tv_effect_title.startAnimation(blink);
        } else {
            iv_play.setImageResource(R.drawable.ic_pause_btn);
            // Resuming uses the PLAY_NEW_AUDIO broadcast, which AudioService plays for
            // BeldezaApp.EffectName.
            sendBroadcast(new Intent(AudioService.Broadcast_PLAY_NEW_AUDIO));
            tv_effect_title.clearAnimation();
        }
    }

    /**
     * Starts the effect's sound (AudioService plays BeldezaApp.EffectName) and sends the effect to
     * the bulb or to each connected bulb of the group.
     */
    void playEffect(BulbEffect effect) {
        // A running sound is stopped before the new one starts. A STOP is sent only when something
        // is playing.
        if (AudioService.isPlaying) {
            sendBroadcast(new Intent(AudioService.Broadcast_STOP_AUDIO));
        }
        // The name must be set before the broadcast, because AudioService plays whatever
        // BeldezaApp.EffectName holds.
        BeldezaApp.EffectName = effect.getName();
        sendBroadcast(new Intent(AudioService.Broadcast_PLAY_NEW_AUDIO));
        // This clears a blink left over from an earlier pause.
        tv_effect_title.clearAnimation();
        tv_effect_title.setText(effect.getName());
        iv_play.setImageResource(R.drawable.ic_pause_btn);
        showPlayer(true);

        // One EffectsPlayer.backgroundEffect task runs per connected target bulb. With none
        // connected, only the sound plays.
        for (BeldezaBulbDevice device : targetBulbs()) {
            new EffectsPlayer.backgroundEffect(device, effect).execute();
        }

        Bundle bundle = new Bundle();
        bundle.putString("Effect_name", effect.getName());
        analytics.logEvent("Featured_effect_played", bundle);
    }

    /**
     * A single bulb gets the scene's first colour; a group's connected bulbs get its colours one
     * each in turn, starting over when there are more bulbs than colours.
     */
    void applyScene(FeaturedScenes scene) {
        ArrayList<Integer> colors = scene.getColor();
        // A scene with no colours sends nothing and logs nothing.
        if (colors == null || colors.isEmpty()) {
            return;
        }
        int i = 0;
        for (BeldezaBulbDevice device : targetBulbs()) {
            // With 5 connected bulbs and 3 colours, the bulbs get colours 0, 1, 2, 0, 1. A single
            // bulb always gets index 0.
            new SendColor(device, colors.get(i % colors.size())).execute();
            i++;
        }

        // This is logged even when no bulb was connected and nothing was sent.
        Bundle bundle = new Bundle();
        bundle.putString("Scene_name", scene.getName());
        analytics.logEvent("Featured_scene_applied", bundle);
    }

    /**
     * The connected bulbs of this screen's target, in the group's order; unconnected ones are
     * left out.
     */
    ArrayList<BeldezaBulbDevice> targetBulbs() {
        // The result is empty for an unknown ItemType, an unconnected bulb or a missing address
        // list.
        ArrayList<BeldezaBulbDevice> bulbs = new ArrayList<>();
        if (itemType == 1234) {
            BeldezaBulbDevice device = BeldezaApp.mapConnectedBulbs.get(address);
            if (device != null) {
                bulbs.add(device);
            }
        } else if (itemType == 4321 && listAddress != null) {
            for (String bulbAddress : listAddress) {
                // Addresses absent from mapConnectedBulbs are skipped without a message. Only the
                // final count is logged.
                BeldezaBulbDevice device = BeldezaApp.mapConnectedBulbs.get(bulbAddress);
                if (device != null) {
                    bulbs.add(device);
                }
            }
        }
        Log.i(TAG, "target bulbs: " + bulbs.size());
        return bulbs;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rows for both lists: effects use EffectsPlayer's row (themes_listview), scenes the scene row
     * with the scene's icon.
     */
    public class FeaturedAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * The wildcard type lets one adapter class serve both the effect list and the scene list.
         */
        private ArrayList<?> items;

        public FeaturedAdapter(Context ctx, ArrayList<?> items) {
            this.items = items;
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions. The click listeners use position, not id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            // The item's type picks the row layout. Each adapter instance holds only one type, so
            // a recycled convertView always has the matching layout.
            if (item instanceof BulbEffect) {
                if (convertView == null) {
                    // Inflating with the parent but without attaching keeps the row's layout
                    // params.
                    convertView = inflater.inflate(R.layout.themes_listview, parent, false);
                }
                BulbEffect effect = (BulbEffect) item;
                ((ImageView) convertView.findViewById(R.id.listview_iv_type)).setImageResource(effect.getIconId());
                ((TextView) convertView.findViewById(R.id.listview_scene_name)).setText(effect.getName());
            } else {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.scenes_list_item, parent, false);
                }
                // Any item that is not a BulbEffect is cast to FeaturedScenes.
                FeaturedScenes scene = (FeaturedScenes) item;
                ((ImageView) convertView.findViewById(R.id.scene_item_iv)).setImageResource(scene.getIconId());
                ((TextView) convertView.findViewById(R.id.scene_item_name)).setText(scene.getName());
            }
            return convertView;
        }
    }
}
