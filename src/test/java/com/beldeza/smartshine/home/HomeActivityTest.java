/*
 * Exercises HomeActivity against Robolectric's Bluetooth shadows: adding a scanned bulb, sending
 * the default colour and power commands, renaming and deleting, building and editing groups, and
 * the navigation from rows and drawer entries. setUp grants the Bluetooth and notification
 * permissions, enables the adapter, binds BLEBulbService, empties the static bulb and group maps,
 * and opens a DataSource. Tests seed that database with saveBulb or insertGroup before start()
 * builds the screen, then read it back to check what persisted. connect() plays the bulb's side of
 * a GATT link; lastCommand decodes the bulb's latest write so that command bytes can be checked.
 */
package com.beldeza.smartshine.home;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.beldeza.smartshine.BulbGatt;
import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.activities.BrowserActivity;
import com.beldeza.smartshine.activities.ControlActivity;
import com.beldeza.smartshine.activities.CustomerActivity;
import com.beldeza.smartshine.activities.FollowActivity;
import com.beldeza.smartshine.activities.HomeActivity;
import com.beldeza.smartshine.activities.SettingsActivity;
import com.beldeza.smartshine.ble.BLEBulbService;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;
import com.beldeza.smartshine.ble.BulbsGroup;
import com.beldeza.smartshine.database.DataSource;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

/**
 * The home screen against Robolectric's Bluetooth shadows; the tests play the bulb's side.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Each test uses addresses of its own.
     */
    private static final String A01 = "AA:00:00:00:00:01", A02 = "AA:00:00:00:00:02", A03 = "AA:00:00:00:00:03",
            A04 = "AA:00:00:00:00:04", A05 = "AA:00:00:00:00:05", A06 = "AA:00:00:00:00:06", A07 = "AA:00:00:00:00:07",
            A08 = "AA:00:00:00:00:08";

    private Application app;
    private DataSource db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        BLEBulbService service = Robolectric.setupService(BLEBulbService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEBulbService.class), service.onBind(null));
        // Both maps are static and outlive a test, so they are emptied before any screen is built.
        BeldezaApp.mapConnectedBulbs.clear();
        BeldezaApp.mapConnectedGroups.clear();
        // The same database the screen uses, opened here so tests can seed it and read back what
        // the screen saved.
        db = new DataSource(app);
        db.open();
    }

    /**
     * Stores a bulb with no Bluetooth device, only an address and a name; a screen started
     * afterwards lists it.
     */
    private void saveBulb(String address, String name) {
        BeldezaBulbDevice bulb = new BeldezaBulbDevice(app, null, 0);
        bulb.setDeviceMacAddress(address);
        bulb.setDeviceName(name);
        db.insertBulb(bulb);
    }

    private HomeActivity start(ActivityController<HomeActivity> controller) {
        // setup runs the activity through create, start and resume; the idle lets work posted
        // during those steps finish before the screen is returned.
        controller.setup();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private HomeActivity start() {
        return start(Robolectric.buildActivity(HomeActivity.class));
    }

    /**
     * The bulb's side: its SmartShine service is found when the phone connects.
     */
    private BluetoothGatt connect(BeldezaBulbDevice bulb) {
        // The offered service includes a read-only colour characteristic; after the simulated
        // successful connection, the idle delivers the callbacks, and the GATT is returned so
        // callers can read what the bulb was sent.
        BluetoothGatt gatt = BulbGatt.offerService(bulb.getBluetoothDevice(),
                new BluetoothGattCharacteristic(BeldezaBulbDevice.COLOR_CHARACTERISTIC_UUID,
                        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        shadowOf(bulb.getBluetoothDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(getMainLooper()).idle();
        return gatt;
    }

    private byte[] lastCommand(BeldezaBulbDevice bulb, BluetoothGatt gatt) {
        // Only the latest write is decoded; it is one byte longer than the plain command, and
        // decodeArray must succeed.
        byte[] written = shadowOf(gatt).getLatestWrittenBytes();
        byte[] plain = new byte[written.length - 1];
        assertTrue(bulb.decodeArray((byte) plain.length, written, plain));
        return plain;
    }

    /**
     * Long-clicks the laid-out row at position to open its popup menu, then clicks menu item index
     * and returns the newest dialog. In these tests, item 0 renames or edits and item 1 deletes.
     */
    private AlertDialog clickMenu(ListView list, int position, int index) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(index));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void addedBulbIsSavedListedAndConnected() {
        HomeActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_home_layout_empty_view).getVisibility());
        // Starting the home screen also starts BLEBulbService with the START_SERVICE action.
        assertEquals(BLEBulbService.START_SERVICE, shadowOf(app).getNextStartedService().getAction());

        activity.findViewById(R.id.activity_home_btn_add).performClick();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(A01);
        shadowOf(device).setName("Desk");
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
            // The same device is reported twice to each callback, yet the list shows it once, so
            // repeat results are dropped.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
        ListView scanned = activity.findViewById(R.id.activity_home_list_view_scanned_devices);
        assertEquals("found once", 1, scanned.getAdapter().getCount());
        scanned.setItemChecked(0, true);
        activity.findViewById(R.id.activity_home_btn_done).performClick();
        shadowOf(getMainLooper()).idle();

        // The bulb is saved under the name its scan reported.
        assertEquals("Desk", db.getSavedBulbs().get(0).getDeviceName());
        ListView bulbs = activity.findViewById(R.id.activity_home_list_view_bulbs);
        assertEquals(1, bulbs.getAdapter().getCount());
        // After Done, the bulb is in the static map under its address; connect() then completes
        // the link from the bulb's side.
        BeldezaBulbDevice bulb = BeldezaApp.mapConnectedBulbs.get(A01);
        connect(bulb);
        assertTrue(bulb.isConnected());
    }

    @Test
    public void savedBulbGetsItsDefaultColourAndThePowerButtonsSwitchIt() throws Exception {
        saveBulb(A02, "Lamp");
        db.insertDefault(A02, "Sunset", Color.rgb(250, 100, 0));
        HomeActivity activity = start();
        BeldezaBulbDevice bulb = BeldezaApp.mapConnectedBulbs.get(A02);
        BluetoothGatt gatt = connect(bulb);

        // Connecting sends the saved default colour: command at byte 0, red 250 at byte 2 (as a
        // signed byte, -6) and green 100 at byte 3.
        byte[] colour = lastCommand(bulb, gatt);
        assertEquals(BeldezaBulbDevice.CMD_COLOR, colour[0]);
        assertEquals((byte) 250, colour[2]);
        assertEquals((byte) 100, colour[3]);

        activity.findViewById(R.id.activity_home_iv_power).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(bulb.isTurnedOn());
        // Byte 1 of the latest command is the power state: 0 after switching off, 1 after
        // switching back on.
        assertEquals(0, lastCommand(bulb, gatt)[1]);
        activity.findViewById(R.id.activity_home_iv_power).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(bulb.isTurnedOn());
        assertEquals(1, lastCommand(bulb, gatt)[1]);

        // The service started by the screen shows its notification; All OFF reaches the bulb.
        Robolectric.buildService(BLEBulbService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(BLEBulbService.Notification_ID);
        // The bulb was on just before this, so the 0 in byte 1 shows the notification action
        // reached it.
        notification.actions[0].actionIntent.send();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, lastCommand(bulb, gatt)[1]);
    }

    @Test
    public void renameAndDeletePersist() {
        saveBulb(A03, "Old");
        saveBulb(A04, "Other");
        HomeActivity activity = start();
        ListView bulbs = activity.findViewById(R.id.activity_home_list_view_bulbs);

        // Menu item 0 on the first row opens a rename dialog whose view is the EditText.
        AlertDialog rename = clickMenu(bulbs, 0, 0);
        ((EditText) shadowOf(rename).getView()).setText("Kitchen");
        clickOk(rename);
        assertEquals("Kitchen", db.getSavedBulbs().get(0).getDeviceName());

        // Item 1 on the second row deletes "Other"; the database and the list are both left with
        // only Kitchen.
        clickOk(clickMenu(bulbs, 1, 1));
        assertEquals(1, db.getSavedBulbs().size());
        assertEquals("Kitchen", db.getSavedBulbs().get(0).getDeviceName());
        assertEquals(1, bulbs.getAdapter().getCount());
    }

    @Test
    public void createdGroupIsListedAndSurvivesRestart() {
        saveBulb(A05, "Left");
        saveBulb(A06, "Right");
        saveBulb(A07, "Hall");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
        HomeActivity activity = start(controller);
        // The mode icon switches the screen to groups, so Add opens the group dialog instead of a
        // scan.
        activity.findViewById(R.id.activity_home_iv_mode).performClick();
        activity.findViewById(R.id.activity_home_btn_add).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View view = shadowOf(dialog).getView();
        ((EditText) view.findViewById(R.id.dialog_home_group_et_name)).setText("Bedroom");
        ListView choices = view.findViewById(R.id.dialog_home_group_list_bulbs);
        choices.setItemChecked(0, true);
        choices.setItemChecked(1, true);
        clickOk(dialog);

        ListView groups = activity.findViewById(R.id.activity_home_list_view_groups);
        View row = groups.getAdapter().getView(0, null, groups);
        // Checking rows 0 and 1 picked Left and Right, and the group row lists their names joined
        // with ", ".
        assertEquals("Left, Right", ((TextView) row.findViewById(R.id.item_home_tv_info)).getText().toString());

        // Edit the members: Right out, Hall in.
        AlertDialog edit = clickMenu(groups, 0, 0);
        ListView members = shadowOf(edit).getView().findViewById(R.id.dialog_home_group_list_bulbs);
        // Unchecking row 1 drops Right, and checking row 2 adds Hall.
        members.setItemChecked(1, false);
        members.setItemChecked(2, true);
        clickOk(edit);

        // The first activity is torn down before a new one starts; the group found afterwards must
        // have the edited members, in list order.
        controller.pause().stop().destroy();
        start();
        assertEquals(1, BeldezaApp.mapConnectedGroups.size());
        BulbsGroup group = BeldezaApp.mapConnectedGroups.values().iterator().next();
        assertEquals("Bedroom", group.getName());
        assertEquals(2, group.getListDevices().size());
        assertEquals("Left", group.getListDevices().get(0).getDeviceName());
        assertEquals("Hall", group.getListDevices().get(1).getDeviceName());
    }

    @Test
    public void tappingABulbOrAGroupOpensTheControlScreen() {
        saveBulb(A08, "Desk");
        // The group is saved straight to the database with one member, A08; insertGroup returns
        // the id the control intent must carry.
        BulbsGroup saved = new BulbsGroup();
        saved.setName("Office");
        BeldezaBulbDevice member = new BeldezaBulbDevice(app, null, 0);
        member.setDeviceMacAddress(A08);
        saved.getListDevices().add(member);
        long groupId = db.insertGroup(saved);
        HomeActivity activity = start();

        ListView bulbs = activity.findViewById(R.id.activity_home_list_view_bulbs);
        bulbs.performItemClick(bulbs.getChildAt(0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1234, intent.getIntExtra("ItemType", 0));
        assertEquals(A08, intent.getStringExtra("Address"));

        ListView groups = activity.findViewById(R.id.activity_home_list_view_groups);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(getMainLooper()).idle();
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(4321, intent.getIntExtra("ItemType", 0));
        assertEquals(groupId, intent.getLongExtra("GroupID", -1));
        ArrayList<String> addresses = intent.getStringArrayListExtra("Addresses");
        assertEquals(1, addresses.size());
        assertEquals(A08, addresses.get(0));
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() {
        HomeActivity activity = start();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Parallel arrays: items[i] must start screens[i] with url_type urlTypes[i]. Register,
        // shop and ticket all open BrowserActivity and differ only in url_type, which is null for
        // the other three entries.
        int[] items = {R.id.nav_settings, R.id.nav_customer, R.id.nav_follow, R.id.nav_register, R.id.nav_shop, R.id.nav_ticket};
        Class<?>[] screens = {SettingsActivity.class, CustomerActivity.class, FollowActivity.class,
                BrowserActivity.class, BrowserActivity.class, BrowserActivity.class};
        String[] urlTypes = {null, null, null, "Register", "Shop", "Ticket"};
        for (int i = 0; i < items.length; i++) {
            assertTrue(nav.getMenu().performIdentifierAction(items[i], 0));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(urlTypes[i], intent.getStringExtra("url_type"));
        }
    }
}
