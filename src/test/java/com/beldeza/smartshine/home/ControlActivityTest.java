/*
 * Checks ControlActivity for a single bulb and for a group. For a bulb registered in
 * BeldezaApp.mapConnectedBulbs, the test checks that the colours fragment is shown first and that
 * switching tabs hides it and adds the timers fragment. It also checks that the Default and My
 * Scenes menu items start their screens and pass along the bulb's extras. For a group given by id
 * and member addresses, the camera button first requests the CAMERA permission and opens
 * CameraActivity, with the same group extras, only once the grant is reported.
 */
package com.beldeza.smartshine.home;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.activities.CameraActivity;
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
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

    @Test
    public void hostsTheFragmentsInTabsAndReachesDefaultAndScenes() {
        // No Bluetooth device is needed; the bulb only has to be found in the static map under the
        // address the intent carries.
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

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.control_menu_default));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DefaultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("AA:00:00:00:00:10", intent.getStringExtra("Address"));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.control_menu_my_scenes));
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThemesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("My Scenes", intent.getStringExtra("Theme Type"));
        // The scenes screen receives the single-bulb item type 1234 and the address, along with
        // the "My Scenes" theme type.
        assertEquals(1234, intent.getIntExtra("ItemType", 0));
        assertEquals("AA:00:00:00:00:10", intent.getStringExtra("Address"));
    }

    @Test
    public void cameraOfAGroupOpensOnceThePermissionIsGranted() {
        // A group is given by item type 4321, its id and its member addresses; no bulb is
        // registered in the static map here.
        ArrayList<String> members = new ArrayList<>(Arrays.asList("AA:00:00:00:00:11", "AA:00:00:00:00:12"));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class)
                .putExtra("ItemType", 4321).putExtra("GroupID", 7L).putStringArrayListExtra("Addresses", members);
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class, start).setup().get();
        shadowOf(getMainLooper()).idle();

        activity.findViewById(R.id.fragments_colors_camera).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Robolectric records the permission request and also starts the system
        // ACTION_REQUEST_PERMISSIONS activity, which is consumed here so that the next started
        // activity is the camera.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        // The user allows.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        // The camera intent carries the same member list and group id that the control screen was
        // started with.
        assertEquals(members, intent.getStringArrayListExtra("Addresses"));
        assertEquals(7L, intent.getLongExtra("GroupID", -1));
    }
}
