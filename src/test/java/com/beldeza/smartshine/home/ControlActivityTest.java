package com.beldeza.smartshine.home;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.activities.ControlActivity;
import com.beldeza.smartshine.activities.DefaultActivity;
import com.beldeza.smartshine.activities.ThemesActivity;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;
import com.beldeza.smartshine.fragments.ColorsFragment;
import com.beldeza.smartshine.fragments.TimersFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

    @Test
    public void hostsTheFragmentsInTabsAndReachesDefaultAndScenes() {
        BeldezaBulbDevice bulb = new BeldezaBulbDevice(RuntimeEnvironment.getApplication(), null, 0);
        bulb.setDeviceMacAddress("AA:00:00:00:00:10");
        bulb.setDeviceName("Desk");
        BeldezaApp.mapConnectedBulbs.put("AA:00:00:00:00:10", bulb);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class)
                .putExtra("ItemType", 1234).putExtra("Address", "AA:00:00:00:00:10");
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class, start).setup().get();
        shadowOf(getMainLooper()).idle();

        Fragment colors = activity.getSupportFragmentManager().findFragmentById(R.id.control_container);
        assertTrue(colors instanceof ColorsFragment);
        ((TabLayout) activity.findViewById(R.id.control_tabs)).getTabAt(3).select();
        shadowOf(getMainLooper()).idle();
        assertTrue(colors.isHidden());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Timers") instanceof TimersFragment);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.control_menu_default));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DefaultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("AA:00:00:00:00:10", intent.getStringExtra("Address"));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.control_menu_my_scenes));
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThemesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("My Scenes", intent.getStringExtra("Theme Type"));
        assertEquals(1234, intent.getIntExtra("ItemType", 0));
        assertEquals("AA:00:00:00:00:10", intent.getStringExtra("Address"));
    }
}
