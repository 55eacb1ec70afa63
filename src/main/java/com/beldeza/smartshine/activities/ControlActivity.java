package com.beldeza.smartshine.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.beldeza.smartshine.R;
import com.beldeza.smartshine.ble.BulbsGroup;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;
import com.beldeza.smartshine.fragments.ColorsFragment;
import com.beldeza.smartshine.fragments.EffectsFragment;
import com.beldeza.smartshine.fragments.MusicFragment;
import com.beldeza.smartshine.fragments.TimersFragment;

/**
 * Control screen for one bulb (ItemType 1234, "Address") or a group (ItemType 4321, "Addresses"
 * and "GroupID"). The four fragments read those extras from this activity's intent. Each tab's
 * fragment is created the first time the tab is chosen and then only hidden, so music or an
 * effect keeps going while another tab is shown.
 */
public class ControlActivity extends AppCompatActivity {

    /**
     * Fragment tags, in tab order.
     */
    private static final String[] TAGS = {"Colors", "Effects", "Music", "Timers"};
    private static final int[] TITLES = {R.string.control_tab_colors, R.string.control_tab_effects,
            R.string.control_tab_music, R.string.control_tab_timers};

    /**
     * Scene menu entries and the "Theme Type" each one opens ThemesActivity with.
     */
    private static final int[] SCENE_ITEMS = {R.id.control_menu_my_scenes, R.id.control_menu_preset,
            R.id.control_menu_white, R.id.control_menu_yellow, R.id.control_menu_spring, R.id.control_menu_bedtime};
    private static final String[] THEME_TYPES = {"My Scenes", "Preset Scenes", "Shades of White",
            "Shades of Yellow", "Colors of Spring", "Bedtime Colors"};

    private int itemType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);

        itemType = getIntent().getIntExtra("ItemType", 1234);

        Toolbar toolbar = findViewById(R.id.control_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getItemName());
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TabLayout tabs = findViewById(R.id.control_tabs);
        for (int title : TITLES) {
            tabs.addTab(tabs.newTab().setText(title));
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // After a re-creation the fragment manager has restored the fragments already.
        if (savedInstanceState == null) {
            showFragment(0);
        }
    }

    /**
     * The bulb's or group's name from BeldezaApp's maps, or empty when it is not there.
     */
    private String getItemName() {
        if (itemType == 1234) {
            BeldezaBulbDevice bulb = BeldezaApp.mapConnectedBulbs.get(getIntent().getStringExtra("Address"));
            return bulb != null ? bulb.getDeviceName() : "";
        }
        BulbsGroup group = BeldezaApp.mapConnectedGroups.get(getIntent().getLongExtra("GroupID", -1));
        return group != null ? group.getName() : "";
    }

    void showFragment(int position) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < TAGS.length; i++) {
            Fragment fragment = manager.findFragmentByTag(TAGS[i]);
            if (i == position) {
                if (fragment == null) {
                    transaction.add(R.id.control_container, newFragment(i), TAGS[i]);
                } else {
                    transaction.show(fragment);
                }
            } else if (fragment != null) {
                transaction.hide(fragment);
            }
        }
        transaction.commit();
    }

    private Fragment newFragment(int position) {
        switch (position) {
            case 1:
                return new EffectsFragment();
            case 2:
                return new MusicFragment();
            case 3:
                return new TimersFragment();
            default:
                return new ColorsFragment();
        }
    }

    /**
     * The fragments ask through ActivityCompat with this activity, so the answer arrives here
     * and is handed on to each of them; each acts on its own request code only.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.control_menu, menu);
        // DefaultActivity sets a single bulb's default only.
        menu.findItem(R.id.control_menu_default).setVisible(itemType == 1234);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.control_menu_default: {
                Intent intent = new Intent(this, DefaultActivity.class);
                intent.putExtra("ItemType", 1234);
                intent.putExtra("Address", getIntent().getStringExtra("Address"));
                startActivity(intent);
                return true;
            }
            default:
                break;
        }
        // The scene entries open ThemesActivity for their Theme Type, with the same target
        // extras this screen was opened with.
        for (int i = 0; i < SCENE_ITEMS.length; i++) {
            if (item.getItemId() == SCENE_ITEMS[i]) {
                Intent intent = new Intent(this, ThemesActivity.class);
                intent.putExtras(getIntent());
                intent.putExtra("Theme Type", THEME_TYPES[i]);
                startActivity(intent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
