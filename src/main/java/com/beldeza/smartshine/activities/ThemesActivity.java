/*
 * Reads the target and theme from the launching intent, then fills one shared scene list that the
 * adapter displays; refreshScenes reloads it in place after every database change. Taps flow to
 * onSceneSelected and sendSceneColor, which push the colour to each connected target bulb. The add
 * button and each row's options menu start CreateSceneActivity, and onActivityResult inserts or
 * updates the scene before refreshing. Between a rename request and its result, the only state
 * kept is mRenameTimeStamp, which is saved with the instance state.
 */
package com.beldeza.smartshine.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldeza.smartshine.R;
import com.beldeza.smartshine.background.SendColor;
import com.beldeza.smartshine.background.updateGroupColor;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;
import com.beldeza.smartshine.database.DataSource;
import com.beldeza.smartshine.database.ScenesProvider;
import com.beldeza.smartshine.vos.Scene;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the scenes of one "Theme Type" and lights the bulb or group with the tapped one. The
 * shipped types come from resource arrays; "My Scenes" come from the scenes table and can be
 * added, renamed and deleted here. Opened with "DefaultActivity" = 1 the tapped scene also
 * becomes the bulb's default and the screen closes.
 */
public class ThemesActivity extends AppCompatActivity {

    public static final String TAG = "ThemesActivity";
    /**
     * The Theme Type value that switches on the editable, database-backed list; it is compared
     * with equals, so the caller must pass exactly this string.
     */
    public static final String MY_SCENES = "My Scenes";
    /**
     * Read by DefaultActivity: true while My Scenes holds at least one scene.
     */
    public static final String PREF_CUSTOM_SCENES = "Custom Scenes";

    /**
     * Distinct request codes let onActivityResult tell a new scene from a rename.
     */
    static final int REQUEST_NEW_SCENE = 101;
    static final int REQUEST_RENAME_SCENE = 102;

    @BindView(R.id.themes_toolbar) Toolbar toolbar;
    @BindView(R.id.toolbar_tv_title) TextView tv_title;
    @BindView(R.id.themes_lv) ListView lv_scenes;
    @BindView(R.id.themes_tv_empty) TextView tv_empty;
    @BindView(R.id.themes_btn_add) Button btn_add;

    /**
     * Shown as the title and used by prepareScenes to choose the scene source; null when the
     * intent lacks the extra.
     */
    private String themeType;
    /**
     * 1234 for one bulb (mAddress set) or 4321 for a group (listAddress and groupId set); any
     * other value leaves all three unset, so nothing is sent.
     */
    private int itemType;
    private String mAddress;
    private ArrayList<String> listAddress;
    /**
     * Stays -1 until a group intent supplies GroupID.
     */
    private long groupId = -1;
    /**
     * True when opened from DefaultActivity; the tapped scene is then stored as the default.
     */
    private boolean fromDefault = false;

    /**
     * The adapter keeps this list, so it is refilled in place.
     */
    private final ArrayList<Scene> mListScenes = new ArrayList<>();
    private ScenesAdapter mAdapter;
    private ScenesProvider scenesProvider;
    /**
     * Timestamp (the table key) of the scene sent to CreateSceneActivity for renaming; -1 when
     * none. Kept across re-creation, since the result may arrive in a new instance.
     */
    private long mRenameTimeStamp = -1;

    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);
        ButterKnife.bind(this);
        analytics = FirebaseAnalytics.getInstance(this);
        // Restores a rename that was in progress when the activity was destroyed, so its result
        // can still update the right row.
        if (savedInstanceState != null) {
            mRenameTimeStamp = savedInstanceState.getLong("rename_timestamp", -1);
        }

        // initParameters must run first: initViews reads themeType, and prepareScenes needs
        // scenesProvider.
        initParameters();
        initViews();
    }

    void initParameters() {
        themeType = getIntent().getStringExtra("Theme Type");
        // Any value but 1, including a missing extra, keeps the normal behaviour.
        fromDefault = getIntent().getIntExtra("DefaultActivity", 0) == 1;

        // 1234: a single bulb by address, 4321: a group of bulbs
        itemType = getIntent().getIntExtra("ItemType", 1234);
        if (itemType == 1234) {
            mAddress = getIntent().getStringExtra("Address");
        } else if (itemType == 4321) {
            listAddress = getIntent().getStringArrayListExtra("Addresses");
            groupId = getIntent().getLongExtra("GroupID", -1);
        }
        scenesProvider = new ScenesProvider(this);
    }

    void initViews() {
        setSupportActionBar(toolbar);
        // The title goes into tv_title instead of the built-in action bar title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        tv_title.setText(themeType);

        // The list is filled before the adapter is set, so the first layout already shows every
        // row.
        prepareScenes();
        mAdapter = new ScenesAdapter(this, mListScenes);
        lv_scenes.setAdapter(mAdapter);
        lv_scenes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mListScenes directly; this holds because the adapter shows
                // that same list and no header views are added.
                onSceneSelected(mListScenes.get(position));
            }
        });

        // Only the user's own scenes can be added to, renamed and deleted.
        if (MY_SCENES.equals(themeType)) {
            btn_add.setVisibility(View.VISIBLE);
            btn_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passing null leaves out the existing_name extra; the result comes back under
                    // REQUEST_NEW_SCENE.
                    startActivityForResult(createSceneIntent(null), REQUEST_NEW_SCENE);
                }
            });
        } else {
            btn_add.setVisibility(View.GONE);
        }
        // Runs after the first fill, so the empty message matches the initial load.
        showEmptyView();
    }

    /**
     * Fills mListScenes for themeType. An unknown type leaves the list empty.
     */
    void prepareScenes() {
        // Cleared first, so repeated calls from refreshScenes do not duplicate rows.
        mListScenes.clear();
        if (MY_SCENES.equals(themeType)) {
            List<Scene> scenes = scenesProvider.loadScenesFromDb();
            // getAllScenes gives null when its query fails
            if (scenes != null) {
                for (Scene scene : scenes) {
                    // Only database scenes are marked deletable, and that flag is what makes the
                    // adapter show their options button.
                    scene.setDeletable(true);
                    mListScenes.add(scene);
                }
            }
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // Rewritten on every load, so deleting the last scene turns the flag false again;
            // apply saves it in the background.
            sp.edit().putBoolean(PREF_CUSTOM_SCENES, !mListScenes.isEmpty()).apply();
        } else {
            int names;
            int colors;
            // A switch on a null String throws NullPointerException, so a missing Theme Type is
            // mapped to "" and ends in default.
            switch (themeType == null ? "" : themeType) {
                case "Preset Scenes":
                    names = R.array.preset_scene_names;
                    colors = R.array.preset_scene_colors;
                    break;
                case "Shades of White":
                    names = R.array.white_scene_names;
                    colors = R.array.white_scene_colors;
                    break;
                case "Shades of Yellow":
                    names = R.array.yellow_scene_names;
                    colors = R.array.yellow_scene_colors;
                    break;
                case "Colors of Spring":
                    names = R.array.spring_scene_names;
                    colors = R.array.spring_scene_colors;
                    break;
                case "Bedtime Colors":
                    names = R.array.bedtime_scene_names;
                    colors = R.array.bedtime_scene_colors;
                    break;
                default:
                    Log.w(TAG, "Unknown Theme Type: " + themeType);
                    // Returns before the log line below, leaving the list empty and the empty
                    // message shown.
                    return;
            }
            // Names and colours are paired by index.
            String[] sceneNames = getResources().getStringArray(names);
            // Colours are read through a TypedArray, with white for undefined entries; it is
            // recycled once the loop ends.
            TypedArray sceneColors = getResources().obtainTypedArray(colors);
            // The names array alone sets the row count; for example, five names give five rows.
            for (int i = 0; i < sceneNames.length; i++) {
                mListScenes.add(new Scene(0, sceneNames[i], sceneColors.getColor(i, Color.WHITE)));
            }
            sceneColors.recycle();
        }
        Log.d(TAG, "No of scenes: " + mListScenes.size());
    }

    void showEmptyView() {
        tv_empty.setVisibility(mListScenes.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Lights the target with the scene; from DefaultActivity also stores it as the bulb's default
     * (one row per bulb, so the old one is removed first) and closes.
     */
    void onSceneSelected(Scene scene) {
        // The colour goes out before the analytics event and the default save, so the light
        // changes even when no default is stored.
        sendSceneColor(scene.getColor());

        Bundle bundle = new Bundle();
        bundle.putString("Scene_name", scene.getName());
        bundle.putString("Theme_type", themeType);
        // Logged on every tap, whether or not any bulb was reached.
        analytics.logEvent("Scene_applied", bundle);

        // Needs a single bulb. For a group, mAddress stays null, so the scene is only sent and the
        // screen stays open.
        if (fromDefault && mAddress != null) {
            DataSource dataSource = new DataSource(this);
            dataSource.open();
            dataSource.removeDefault(mAddress);
            dataSource.insertDefault(mAddress, scene.getName(), scene.getColor());
            dataSource.close();
            Log.i(TAG, "default of " + mAddress + " is now " + scene.getName());
            Toast.makeText(this, getString(R.string.themes_default_saved, scene.getName()), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Bulbs that are not connected are skipped. A group's colour is also stored on its record.
     */
    void sendSceneColor(int color) {
        // Bulbs are looked up in BeldezaApp.mapConnectedBulbs by address at send time, so only
        // those in the map at that moment are reached.
        if (itemType == 1234) {
            BeldezaBulbDevice bulb = BeldezaApp.mapConnectedBulbs.get(mAddress);
            if (bulb != null) {
                new SendColor(bulb, color).execute();
            } else {
                Log.i(TAG, "bulb not connected: " + mAddress);
            }
        } else if (itemType == 4321 && listAddress != null) {
            for (String address : listAddress) {
                BeldezaBulbDevice bulb = BeldezaApp.mapConnectedBulbs.get(address);
                if (bulb != null) {
                    new SendColor(bulb, color).execute();
                }
            }
            // Runs once per send, even when no group member is connected; a null listAddress skips
            // it along with the sends.
            new updateGroupColor(color, this, groupId).execute();
        }
    }

    /**
     * CreateSceneActivity gets the same target extras, so its colour wheel previews on the bulbs.
     */
    Intent createSceneIntent(String existingName) {
        Intent intent = new Intent(this, CreateSceneActivity.class);
        intent.putExtra("ItemType", itemType);
        if (itemType == 1234) {
            intent.putExtra("Address", mAddress);
        } else if (itemType == 4321) {
            intent.putExtra("GroupID", groupId);
            intent.putStringArrayListExtra("Addresses", listAddress);
        }
        // Only renames pass a name; new scenes leave existing_name absent.
        if (existingName != null) {
            intent.putExtra("existing_name", existingName);
        }
        return intent;
    }

    void showSceneOptions(final Scene scene) {
        // Item order matters: which is 0 for rename and 1 for delete, matching the branches below.
        String[] options = {getString(R.string.themes_rename_scene), getString(R.string.themes_delete_scene)};
        new AlertDialog.Builder(this)
                .setTitle(scene.getName())
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        // The key is remembered here rather than in the intent, and
                        // onActivityResult reads it back to pick the row to update.
                        mRenameTimeStamp = scene.getTimeStamp();
                        startActivityForResult(createSceneIntent(scene.getName())
                                .putExtra(CreateSceneActivity.KEY_SELECTED_COLOR, scene.getColor()), REQUEST_RENAME_SCENE);
                    } else {
                        deleteScene(scene);
                    }
                })
                .show();
    }

    void deleteScene(Scene scene) {
        DataSource dataSource = new DataSource(this);
        dataSource.open();
        // The row is chosen by timestamp, so the scene's name plays no part in which row is
        // removed.
        boolean deleted = dataSource.deleteScene(scene.getTimeStamp());
        dataSource.close();
        Log.i(TAG, "deleteScene " + scene.getName() + ": " + deleted);
        if (deleted) {
            Toast.makeText(this, getString(R.string.themes_scene_deleted, scene.getName()), Toast.LENGTH_SHORT).show();
        }
        // Refreshes even when nothing was deleted, so the list matches the table either way.
        refreshScenes();
    }

    void refreshScenes() {
        // Order matters: the list is reloaded before the adapter is notified, and the empty view
        // is then set from the new size.
        prepareScenes();
        mAdapter.notifyDataSetChanged();
        showEmptyView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child or a missing result Intent changes nothing, and the list is not
        // reloaded.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // CreateSceneActivity checked the trimmed name; it is stored trimmed too.
        String name = data.getStringExtra("new_name");
        // A missing name is stored as "" rather than null.
        name = name == null ? "" : name.trim();
        // White is used when the result carries no colour.
        int color = data.getIntExtra(CreateSceneActivity.KEY_SELECTED_COLOR, Color.WHITE);

        DataSource dataSource = new DataSource(this);
        dataSource.open();
        if (requestCode == REQUEST_NEW_SCENE) {
            Scene scene = new Scene(0, name, color);
            scene.setDeletable(true);
            // The timestamp is the scene's key in the table.
            scene.setTimeStamp(System.currentTimeMillis());
            dataSource.insertNewScene(scene);
        } else if (requestCode == REQUEST_RENAME_SCENE && mRenameTimeStamp != -1) {
            Scene scene = new Scene(0, name, color);
            // Reuses the stored key, so updateScene targets the row chosen in showSceneOptions.
            scene.setTimeStamp(mRenameTimeStamp);
            Log.i(TAG, "updateScene: " + dataSource.updateScene(scene));
            // Reset so a later result cannot apply to the same row twice.
            mRenameTimeStamp = -1;
        }
        dataSource.close();
        refreshScenes();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A value of -1 is saved too, which matches the default onCreate reads back.
        outState.putLong("rename_timestamp", mRenameTimeStamp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow arrives as android.R.id.home and only closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One row per scene: a swatch of its colour and its name; own scenes also get an options
     * button (rename, delete).
     */
    public class ScenesAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * This is the activity's own mListScenes, so changes to it appear after
         * notifyDataSetChanged.
         */
        private ArrayList<Scene> listScenes;

        public ScenesAdapter(AppCompatActivity ctx, ArrayList<Scene> listScenes) {
            this.listScenes = listScenes;
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return listScenes.size();
        }

        @Override
        public Scene getItem(int position) {
            return listScenes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id; the click listener ignores the id and uses the
            // position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and then recycled. The holder rides in the view's tag, so
            // view lookup happens only on inflation.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.scenes_list_item, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }
            final Scene scene = getItem(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();

            // Builds a new oval drawable on every bind, filled with the scene colour and ringed by
            // a 2-pixel white stroke.
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(scene.getColor());
            swatch.setStroke(2, Color.WHITE);
            holder.ivColor.setImageDrawable(swatch);
            holder.tvName.setText(scene.getName());

            // Set in both branches so recycled rows do not keep another row's button.
            if (scene.isDeletable()) {
                holder.ivMore.setVisibility(View.VISIBLE);
                // The lambda captures this bind's scene, so the options menu opens for the row
                // currently shown.
                holder.ivMore.setOnClickListener(v -> showSceneOptions(scene));
            } else {
                holder.ivMore.setVisibility(View.GONE);
                holder.ivMore.setOnClickListener(null);
            }
            return convertView;
        }

        class ViewHolder {
            @BindView(R.id.scene_item_iv) ImageView ivColor;
            @BindView(R.id.scene_item_name) TextView tvName;
            @BindView(R.id.scene_item_more) ImageView ivMore;

            public ViewHolder(View view) {
                // Fills the three fields from the row view through the generated binding class.
                ButterKnife.bind(this, view);
            }
        }
    }
}
