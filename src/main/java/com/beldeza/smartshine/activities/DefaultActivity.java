/*
 * Shows a menu of default settings for either one connected bulb or a bulb group and sends each
 * tap to the screen that applies it. onCreate inflates the layout and binds the views. It then has
 * initParameters read the launch extras and the custom-scenes preference before initViews wires
 * the click handlers, because the color row's label and handler depend on that preference. Every
 * navigation handler copies the incoming extras into a new intent, adds its own theme or setting
 * key, starts ThemesActivity or AdvanceActivity, and closes this screen.
 */
package com.beldeza.smartshine.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldeza.smartshine.R;
import com.beldeza.smartshine.ble.BulbsGroup;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;

import java.util.ArrayList;

public class DefaultActivity extends AppCompatActivity {

    /**
     * Address of the single bulb, set only when ItemType is 1234 (including when no ItemType extra
     * was sent); otherwise it stays null and every handler still writes it as the Address extra.
     */
    private String mAddress;
    private BeldezaBulbDevice mBulb;
    public static final String TAG = "DefaultActivity";

    /**
     * Group looked up by GroupID in BeldezaApp.mapConnectedGroups when ItemType is 4321; it is
     * null in single-bulb mode or when the map has no entry for that id.
     */
    private BulbsGroup bulbsGroup;

    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    @BindView(R.id.default_color_relative) RelativeLayout rl_color;
    @BindView(R.id.default_turn_off_relative) RelativeLayout rl_turnoff;
    @BindView(R.id.default_reset_brightness_relative) RelativeLayout rl_reset;
    @BindView(R.id.default_preset_relative) RelativeLayout rl_preset;
    @BindView(R.id.default_white_relative) RelativeLayout rl_white;
    @BindView(R.id.default_yellow_relative) RelativeLayout rl_yellow;
    @BindView(R.id.default_bedtime_relative) RelativeLayout rl_bedtime;
    @BindView(R.id.default_spring_relative) RelativeLayout rl_spring;
    @BindView(R.id.default_master_reset_relative) RelativeLayout rl_master;
    @BindView(R.id.toolbar_tv_title) TextView tv_title;
    @BindView(R.id.default_toolbar) Toolbar toolbar;

    @BindView(R.id.default_tv_color_info) TextView tv_custom_scene;

    @BindView(R.id.default_activity_root) RelativeLayout root_view;

    private int itemType;
    /**
     * Matches the default passed to getLongExtra, so -1 means no group id was supplied.
     */
    private long groupId = -1;
    private ArrayList<String> listAddress;

    /**
     * Loaded from the default shared preferences in initParameters and false when the key was
     * never written; it decides what the color row shows and does.
     */
    private boolean custom = false;

    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default);
        // Binding needs the content view already set; it fills the @BindView fields that initViews
        // uses.
        ButterKnife.bind(this);

        analytics = FirebaseAnalytics.getInstance(this);

        // initParameters must run before initViews: initViews reads custom once to pick the color
        // row's handler, so swapping them would always take the false branch.
        initParameters();
        initViews();
    }

    void initViews(){
        setSupportActionBar(toolbar);
        // The toolbar shows its own TextView title, so the built-in title is hidden; the up arrow
        // enabled below is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        tv_title.setText(R.string.default_activity);

        // Each handler forwards the extras this screen was opened with (ItemType with the single
        // address, or the group's id and addresses). Calling finish() right after means Back on
        // the next screen does not return here.
        rl_preset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DefaultActivity.this, ThemesActivity.class);
                intent.putExtra("Theme Type", "Preset Scenes");
                // putExtras copies every incoming extra, so a Theme Type extra on the launching
                // intent would replace the value put just above; the Address put next overrides
                // any copied Address and is null in group mode.
                intent.putExtras(getIntent());
                intent.putExtra("DefaultActivity", 1);
                intent.putExtra("Address", mAddress);
                startActivity(intent);
                finish();
            }
        });

        rl_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DefaultActivity.this, AdvanceActivity.class);
                intent.putExtras(getIntent());
                // The Advance Setting key carries the AdvanceActivity constant for this row:
                // RESET_BRIGHTNESS here, POWER_FAILURE for the turn-off row and FACTORY_RESET for
                // master reset; the copied extras keep the single-bulb or group target.
                intent.putExtra("Advance Setting", AdvanceActivity.RESET_BRIGHTNESS);
                intent.putExtra("Address", mAddress);
                startActivity(intent);
                finish();
            }
        });

        rl_white.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DefaultActivity.this, ThemesActivity.class);
                intent.putExtra("Theme Type", "Shades of White");
                intent.putExtras(getIntent());
                intent.putExtra("DefaultActivity", 1);
                intent.putExtra("Address", mAddress);
                startActivity(intent);
                finish();

            }
        });

        rl_yellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DefaultActivity.this, ThemesActivity.class);
                intent.putExtra("Theme Type", "Shades of Yellow");
                intent.putExtras(getIntent());
                intent.putExtra("DefaultActivity", 1);
                intent.putExtra("Address", mAddress);
                startActivity(intent);
                finish();

            }
        });

        rl_turnoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DefaultActivity.this, AdvanceActivity.class);
                intent.putExtras(getIntent());
                intent.putExtra("Advance Setting", AdvanceActivity.POWER_FAILURE);
                intent.putExtra("Address", mAddress);
                startActivity(intent);
                finish();
            }
        });

        rl_spring.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DefaultActivity.this, ThemesActivity.class);
                intent.putExtra("Theme Type", "Colors of Spring");
                intent.putExtras(getIntent());
                intent.putExtra("DefaultActivity", 1);
                intent.putExtra("Address", mAddress);
                startActivity(intent);
                finish();

            }
        });

        rl_bedtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DefaultActivity.this, ThemesActivity.class);
                intent.putExtra("Theme Type", "Bedtime Colors");
                intent.putExtras(getIntent());
                intent.putExtra("DefaultActivity", 1);
                intent.putExtra("Address", mAddress);
                startActivity(intent);
                finish();

            }
        });

        // custom is read once at creation, so the color row's label and handler reflect the
        // preference as it was then; a change made while this screen is open is not picked up
        // until the screen is recreated.
        if(custom){

            tv_custom_scene.setText(R.string.tv_color_info);
            rl_color.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(DefaultActivity.this, ThemesActivity.class);
                    intent.putExtra("Theme Type", ThemesActivity.MY_SCENES);
                    intent.putExtras(getIntent());
                    intent.putExtra("DefaultActivity", 1);
                    intent.putExtra("Address", mAddress);
                    startActivity(intent);
                    finish();
                }
            });

        } else {

            tv_custom_scene.setText(R.string.tv_no_scene);
            rl_color.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no saved custom scenes the row stays on this screen and only repeats
                    // the no-scene message already used as its label.
                    Snackbar.make(root_view, R.string.tv_no_scene, Snackbar.LENGTH_LONG).show();
                }
            });

        }

        rl_master.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DefaultActivity.this, AdvanceActivity.class);
                intent.putExtras(getIntent());
                intent.putExtra("Advance Setting", AdvanceActivity.FACTORY_RESET);
                intent.putExtra("Address", mAddress);
                startActivity(intent);
                finish();
            }
        });


    }

    void initParameters(){

        // 1234 is the default, so an intent without ItemType is treated as a single bulb; 4321
        // selects group mode, and any other value leaves both the bulb and group fields unset.
        itemType = getIntent().getIntExtra("ItemType", 1234);

        if(itemType == 1234){
            mAddress = getIntent().getStringExtra("Address");

            // A missing bulb only logs and the screen still opens, because the handlers forward
            // intent extras rather than this object.
            mBulb = BeldezaApp.mapConnectedBulbs.get(mAddress);

            if(mBulb == null)
                Log.i(TAG, "culprit mbulb object is "+mBulb);
        }
        else if(itemType == 4321){
            listAddress = getIntent().getStringArrayListExtra("Addresses");
            groupId = getIntent().getLongExtra("GroupID", -1);

            // Like the bulb lookup, a missing group is only logged; group mode still proceeds
            // through the forwarded GroupID and Addresses extras.
            bulbsGroup = BeldezaApp.mapConnectedGroups.get(groupId);

            if(bulbsGroup == null)
                Log.i(TAG, "culprit group object is "+bulbsGroup);
        }


        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false when the key is absent, which makes the color row show the no-scene
        // message.
        custom = sp.getBoolean(ThemesActivity.PREF_CUSTOM_SCENES, false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){

            // The up arrow enabled in initViews just closes this screen rather than navigating to
            // a declared parent; other items fall through to the superclass.
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}
