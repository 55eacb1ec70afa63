/*
 * Shows the advance setting named by the "Advance Setting" extra, for the target that the other
 * extras give: ItemType 1234 with "Address", or 4321 with "Addresses" and "GroupID". onCreate
 * binds the views and then calls initParameters before initViews, because the layout choice, the
 * switch state and the preferences all depend on the fields that initParameters fills. The
 * power-mode switch reads and writes one SharedPreferences entry per bulb address, and
 * sendPowerMode starts the bulb command, stores the mode and logs an analytics event, in that
 * order.
 */
package com.beldeza.smartshine.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldeza.smartshine.R;
import com.beldeza.smartshine.background.Power_Async_2;
import com.beldeza.smartshine.background.Power_opposite;

import java.util.ArrayList;

/**
 * Explains one "Advance Setting" with a text and a picture. "Power Failure Mode" and "Reset to
 * Brightness" are the two opposite power-on modes of a bulb, each with a switch row: switching one
 * on sends its command, switching it off sends the other one. "Factory Reset" only explains, and
 * "Featured Effects" leads on to FeaturedActivity for the same bulb or group.
 */
public class AdvanceActivity extends AppCompatActivity {

    /**
     * These strings must match the "Advance Setting" extra exactly, because initViews switches on
     * it and any other value falls to the default case.
     */
    public static final String TAG = "AdvanceActivity";
    public static final String POWER_FAILURE = "Power Failure Mode";
    public static final String RESET_BRIGHTNESS = "Reset to Brightness";
    public static final String FACTORY_RESET = "Factory Reset";
    public static final String FEATURED_EFFECTS = "Featured Effects";
    /**
     * Per bulb, the power-on mode last sent ("Power Mode " + address -> setting name).
     */
    static final String PREF_POWER_MODE = "Power Mode ";

    /**
     * ButterKnife.bind in onCreate fills these fields, so they are null until it has run.
     */
    @BindView(R.id.advance_toolbar) Toolbar toolbar;
    @BindView(R.id.toolbar_tv_title) TextView tv_title;
    @BindView(R.id.advance_tv_switch) TextView tv_switch;
    @BindView(R.id.advance_tv_content) TextView tv_content;
    @BindView(R.id.advance_iv_display) ImageView anim;
    @BindView(R.id.advance_switch_layout) RelativeLayout rl_switch;

    private SwitchCompat sw_mode;
    private String setting;
    /**
     * A missing "ItemType" extra reads as 1234, so this screen is treated as a single-bulb screen.
     */
    private int itemType;
    private String mAddress;
    private ArrayList<String> listAddress;
    /**
     * This stays -1 unless the screen was opened for a group (4321).
     */
    private long groupId = -1;
    private SharedPreferences sp;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance);
        ButterKnife.bind(this);
        sw_mode = findViewById(R.id.advance_switch);
        analytics = FirebaseAnalytics.getInstance(this);

        // This order is required, because initViews and initPowerSwitch read setting, mAddress and
        // sp.
        initParameters();
        initViews();
    }

    void initParameters() {
        setting = getIntent().getStringExtra("Advance Setting");
        itemType = getIntent().getIntExtra("ItemType", 1234);
        if (itemType == 1234) {
            mAddress = getIntent().getStringExtra("Address");
        } else if (itemType == 4321) {
            listAddress = getIntent().getStringArrayListExtra("Addresses");
            groupId = getIntent().getLongExtra("GroupID", -1);
        }
        sp = PreferenceManager.getDefaultSharedPreferences(this);
    }

    void initViews() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        tv_title.setText(setting);

        // A switch on a null String would throw a NullPointerException, so a missing extra is
        // turned into "" and ends up in the default case.
        switch (setting == null ? "" : setting) {
            case POWER_FAILURE:
                tv_content.setText(R.string.advance_power_failure_text);
                anim.setImageResource(R.drawable.advance_power_failure);
                tv_switch.setText(R.string.advance_power_failure_switch);
                // The two power modes share one layout and differ only in their texts and picture.
                initPowerSwitch();
                break;
            case RESET_BRIGHTNESS:
                tv_content.setText(R.string.advance_reset_brightness_text);
                anim.setImageResource(R.drawable.advance_reset_brightness);
                tv_switch.setText(R.string.advance_reset_brightness_switch);
                initPowerSwitch();
                break;
            case FACTORY_RESET:
                tv_content.setText(R.string.advance_factory_reset_text);
                anim.setImageResource(R.drawable.advance_factory_reset);
                // Factory Reset has no action, so the whole switch row is removed.
                rl_switch.setVisibility(View.GONE);
                break;
            case FEATURED_EFFECTS:
                tv_content.setText(R.string.advance_featured_text);
                anim.setImageResource(R.drawable.advance_featured);
                tv_switch.setText(R.string.advance_featured_open);
                // Only the switch is hidden. The row stays visible and works as a button that
                // opens FeaturedActivity.
                sw_mode.setVisibility(View.GONE);
                rl_switch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openFeatured();
                    }
                });
                break;
            default:
                Log.w(TAG, "Unknown Advance Setting: " + setting);
                rl_switch.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The switch shows whether this setting's mode is the one last sent to the bulb; the whole row
     * toggles it.
     */
    void initPowerSwitch() {
        // The check state is set before the listener is attached, so opening the screen sends
        // nothing. The switch is on only when the stored mode for this address equals this
        // screen's setting.
        sw_mode.setChecked(setting.equals(sp.getString(PREF_POWER_MODE + mAddress, null)));
        sw_mode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // On the Reset to Brightness screen, switching on sends RESET_BRIGHTNESS and switching
            // off sends POWER_FAILURE. The two screens therefore always show opposite states of
            // the one stored value.
            String other = POWER_FAILURE.equals(setting) ? RESET_BRIGHTNESS : POWER_FAILURE;
            sendPowerMode(isChecked ? setting : other);
        });
        rl_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle() fires the checked-change listener, so a tap on the row sends a command
                // just as a tap on the switch does.
                sw_mode.toggle();
            }
        });
    }

    /**
     * Sends the command of the given mode to the bulb and remembers it.
     */
    void sendPowerMode(String mode) {
        // Group screens carry no single "Address", so the switch moves but nothing is sent, stored
        // or logged.
        if (mAddress == null) {
            Log.i(TAG, "no bulb address for " + mode);
            return;
        }
        // POWER_FAILURE runs Power_Async_2, and every other mode runs Power_opposite.
        if (POWER_FAILURE.equals(mode)) {
            new Power_Async_2().execute(mAddress);
        } else {
            new Power_opposite().execute(mAddress);
        }
        // apply() writes in the background. The stored mode is what initPowerSwitch compares
        // against the next time either screen opens.
        sp.edit().putString(PREF_POWER_MODE + mAddress, mode).apply();
        Log.i(TAG, "power mode of " + mAddress + ": " + mode);

        Bundle bundle = new Bundle();
        bundle.putString("Power_mode", mode);
        analytics.logEvent("Advance_setting", bundle);
    }

    /**
     * FeaturedActivity gets the bulb or group this screen was opened for.
     */
    void openFeatured() {
        Intent intent = new Intent(this, FeaturedActivity.class);
        // The same ItemType and target extras are passed on, so FeaturedActivity resolves the same
        // bulb or group.
        intent.putExtra("ItemType", itemType);
        if (itemType == 1234) {
            intent.putExtra("Address", mAddress);
        } else if (itemType == 4321) {
            intent.putExtra("GroupID", groupId);
            intent.putStringArrayListExtra("Addresses", listAddress);
        }
        startActivity(intent);
        // finish() takes this screen off the back stack, so Back in FeaturedActivity skips it.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
