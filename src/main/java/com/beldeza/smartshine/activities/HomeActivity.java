/*
 * Runs the main screen. It lists the saved bulbs and groups from DataSource, connects the bulbs
 * over BLE, scans for new bulbs to add, and edits, renames and deletes items. Two shared maps,
 * BeldezaApp.mapConnectedBulbs (keyed by MAC address) and mapConnectedGroups (keyed by long group
 * id), hold the same objects as listBulbs and listGroups, and every change updates the database,
 * the maps and the lists before refreshLists redraws. onCreate opens the database, builds the
 * views, loads the items and starts BLEBulbService, then connects the bulbs at once or after the
 * permission answer. onDestroy reverses all of this.
 */
package com.beldeza.smartshine.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.beldeza.smartshine.R;
import com.beldeza.smartshine.ble.BLEBulbService;
import com.beldeza.smartshine.ble.BLEDevice;
import com.beldeza.smartshine.ble.BulbsGroup;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;
import com.beldeza.smartshine.database.DataSource;
import com.beldeza.smartshine.widget.BeldezaWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * Home screen: the saved bulbs and groups in two tabs, the scan that adds bulbs, the power button
 * for every bulb and the navigation drawer. Saved bulbs are loaded into BeldezaApp's maps and
 * connected here, with this activity as their context, so they are disconnected when it goes.
 */
public class HomeActivity extends AppCompatActivity {

    private static final String TAG = "HomeActivity";

    /**
     * Request codes for the Bluetooth permissions: on start (connect the saved bulbs) and on Add
     * (connect, then scan).
     */
    private static final int REQUEST_CONNECT = 301;
    /**
     * REQUEST_SCAN also connects the saved bulbs when granted, because the same permissions cover
     * both.
     */
    private static final int REQUEST_SCAN = 302;

    /**
     * A scan stops by itself after this many milliseconds; the chosen bulbs can still be added.
     */
    private static final long SCAN_PERIOD = 10000;

    /**
     * These indexes follow the order in which initViews adds the tabs.
     */
    private static final int TAB_BULBS = 0;
    private static final int TAB_GROUPS = 1;

    /**
     * ButterKnife.bind in onCreate fills these views, so none may be used before it.
     */
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.activity_home_list_view_bulbs) SwipeMenuListView listViewBulbs;
    @BindView(R.id.activity_home_list_view_groups) SwipeMenuListView listViewGroups;
    @BindView(R.id.tabs) TabLayout tabs;
    @BindView(R.id.activity_home_relative_scanned_devices) RelativeLayout relativeScannedDevices;
    @BindView(R.id.activity_home_iv_cancel) ImageView ivCancel;
    @BindView(R.id.activity_home_list_view_scanned_devices) ListView listViewScannedDevices;
    @BindView(R.id.activity_home_btn_done) Button btnDone;
    @BindView(R.id.activity_home_iv_power) ImageView ivPower;
    @BindView(R.id.activity_home_layout_empty_view) RelativeLayout layoutEmpty;
    @BindView(R.id.activity_home_iv_mode) ImageView ivMode;
    @BindView(R.id.activity_home_tv_empty_message) TextView tvEmptyMessage;
    @BindView(R.id.activity_home_btn_add) Button btnAdd;
    @BindView(R.id.activity_home_progress_bar) ProgressBar progressBar;
    @BindView(R.id.drawer_layout) DrawerLayout drawerLayout;
    @BindView(R.id.toolbar_iv) ImageView toolbar_iv;
    @BindView(R.id.nav_view) NavigationView navigationView;
    @BindView(R.id.main_content) FrameLayout main_frame;
    @BindView(R.id.activity_home_tv_preview) TextView tv_preview;

    /**
     * The database is opened in onCreate and closed in onDestroy, and every save, update and
     * delete goes through it.
     */
    private DataSource dataSource;

    /**
     * Shown in the lists in the order they were saved; the maps in BeldezaApp hold the same
     * objects.
     */
    private final ArrayList<BeldezaBulbDevice> listBulbs = new ArrayList<>();
    private final ArrayList<BulbsGroup> listGroups = new ArrayList<>();
    /**
     * Devices found in the current scan, in the same order as the rows of scannedAdapter. A
     * checked row position is therefore an index into this list.
     */
    private final ArrayList<BluetoothDevice> listScanned = new ArrayList<>();

    private ArrayAdapter<BeldezaBulbDevice> bulbsAdapter;
    private ArrayAdapter<BulbsGroup> groupsAdapter;
    private ArrayAdapter<String> scannedAdapter;

    /**
     * The scanner is kept, so stopScan stops the same scanner that startScan used.
     */
    private BluetoothLeScanner scanner;
    /**
     * This flag makes stopScan call scanner.stopScan only once per scan, whether the timeout,
     * Cancel, Done, Back or a failure comes first.
     */
    private boolean scanning = false;
    /**
     * The scan timeout is posted here, on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * What the power button does next time: true turns every bulb off.
     */
    private boolean allOn = true;

    /**
     * Set once the saved bulbs were asked to connect, so a later grant does not connect them twice.
     */
    private boolean bulbsConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);

        // The bulbs built by DataSource keep this context; BLEDevice registers its receiver on it.
        dataSource = new DataSource(this);
        // The database must be open before loadSavedItems reads it.
        dataSource.open();

        // Views and adapters come first, because loadSavedItems ends in refreshLists, which uses
        // both adapters.
        initViews();
        loadSavedItems();
        startBulbService();

        // Without the permissions, connecting waits for onRequestPermissionsResult with
        // REQUEST_CONNECT.
        if (hasBluetoothPermissions()) {
            connectSavedBulbs();
        } else {
            requestBluetoothPermissions(REQUEST_CONNECT);
        }
    }

    void initViews() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.home_title);
        toolbar.setNavigationIcon(R.drawable.home_menu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                drawerLayout.closeDrawer(GravityCompat.START);
                openDrawerEntry(item.getItemId());
                return true;
            }
        });

        tabs.addTab(tabs.newTab().setText(R.string.home_tab_bulbs));
        tabs.addTab(tabs.newTab().setText(R.string.home_tab_groups));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Each row shows the bulb's connected state. connectBulb's receiver calls
        // notifyDataSetChanged, so the label changes as the connection changes.
        bulbsAdapter = new ArrayAdapter<BeldezaBulbDevice>(this, R.layout.item_home_list, listBulbs) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                BeldezaBulbDevice bulb = getItem(position);
                return fillRow(convertView, parent, bulb.getDeviceName(),
                        getString(bulb.isConnected() ? R.string.home_connected : R.string.home_not_connected),
                        bulb.isConnected() ? R.drawable.home_bulb_connected : R.drawable.home_bulb_disconnected);
            }
        };
        listViewBulbs.setAdapter(bulbsAdapter);

        groupsAdapter = new ArrayAdapter<BulbsGroup>(this, R.layout.item_home_list, listGroups) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                BulbsGroup group = getItem(position);
                ArrayList<String> names = new ArrayList<>();
                for (BeldezaBulbDevice bulb : group.getListDevices()) {
                    names.add(bulb.getDeviceName());
                }
                // The subtitle joins the member names with ", ". For example, members "Desk" and
                // "Lamp" give "Desk, Lamp", and a group with no members gets an empty subtitle.
                return fillRow(convertView, parent, group.getName(), TextUtils.join(", ", names), R.drawable.home_group);
            }
        };
        listViewGroups.setAdapter(groupsAdapter);

        listViewBulbs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openControl(listBulbs.get(position));
            }
        });
        listViewGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openControl(listGroups.get(position));
            }
        });

        // Bulb rows: index 0 renames, 1 deletes. Group rows: 0 edits the members, 1 deletes.
        listViewBulbs.setMenuCreator(menuCreator(R.string.home_rename));
        listViewBulbs.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                BeldezaBulbDevice bulb = listBulbs.get(position);
                if (index == 0) {
                    showRenameDialog(bulb);
                } else {
                    confirmDelete(bulb.getDeviceName(), bulb, null);
                }
                return false;
            }
        });
        listViewGroups.setMenuCreator(menuCreator(R.string.home_edit_members));
        listViewGroups.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                BulbsGroup group = listGroups.get(position);
                if (index == 0) {
                    showGroupDialog(group);
                } else {
                    confirmDelete(group.getName(), null, group);
                }
                return false;
            }
        });
        // A long press opens the same menu as a swipe.
        AdapterView.OnItemLongClickListener openMenu = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ((SwipeMenuListView) parent).smoothOpenMenu(position);
                // Returning true consumes the long press, so the row's click does not also open
                // ControlActivity.
                return true;
            }
        };
        listViewBulbs.setOnItemLongClickListener(openMenu);
        listViewGroups.setOnItemLongClickListener(openMenu);

        // Rows are "name\naddress" strings, added in step with listScanned.
        scannedAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        listViewScannedDevices.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listViewScannedDevices.setAdapter(scannedAdapter);

        View.OnClickListener add = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add creates a group on the groups tab and scans for bulbs on the bulbs tab.
                if (tabs.getSelectedTabPosition() == TAB_GROUPS) {
                    showGroupDialog(null);
                } else {
                    startScan();
                }
            }
        };
        toolbar_iv.setOnClickListener(add);
        btnAdd.setOnClickListener(add);

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addChosenBulbs();
            }
        });
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopScan();
                relativeScannedDevices.setVisibility(View.GONE);
            }
        });

        ivPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchAllBulbs();
            }
        });
        // The mode icon switches between the bulbs and the groups tab.
        ivMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // select() triggers onTabSelected and so showTab.
                tabs.getTabAt(tabs.getSelectedTabPosition() == TAB_GROUPS ? TAB_BULBS : TAB_GROUPS).select();
            }
        });

        // The tab listener was added after the first tab was already selected, so the initial
        // state is drawn here by hand.
        showTab();
    }

    private SwipeMenuCreator menuCreator(final int firstTitle) {
        return new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem first = new SwipeMenuItem(HomeActivity.this);
                first.setTitle(firstTitle);
                menu.addMenuItem(first);
                SwipeMenuItem delete = new SwipeMenuItem(HomeActivity.this);
                delete.setTitle(R.string.home_delete);
                menu.addMenuItem(delete);
            }
        };
    }

    private View fillRow(View convertView, ViewGroup parent, String title, String subtitle, int icon) {
        // A recycled row is reused as is. A new row is inflated with the parent for its layout
        // params but is not attached.
        View row = convertView != null ? convertView
                : LayoutInflater.from(this).inflate(R.layout.item_home_list, parent, false);
        ((TextView) row.findViewById(R.id.item_home_tv_name)).setText(title);
        ((TextView) row.findViewById(R.id.item_home_tv_info)).setText(subtitle);
        ((ImageView) row.findViewById(R.id.item_home_iv_icon)).setImageResource(icon);
        return row;
    }

    /**
     * Shows the list of the selected tab, or the empty view with its message and add button when
     * that list has nothing.
     */
    void showTab() {
        boolean groups = tabs.getSelectedTabPosition() == TAB_GROUPS;
        // The chosen mode is published to BeldezaApp.inGroupMode each time the tab changes.
        BeldezaApp.inGroupMode = groups;
        ivMode.setImageResource(groups ? R.drawable.home_mode_groups : R.drawable.home_mode_bulbs);
        // On the groups tab with no groups, both lists are hidden and the empty view shows the "no
        // groups" text with a create-group button.
        boolean empty = groups ? listGroups.isEmpty() : listBulbs.isEmpty();
        listViewBulbs.setVisibility(!groups && !empty ? View.VISIBLE : View.GONE);
        listViewGroups.setVisibility(groups && !empty ? View.VISIBLE : View.GONE);
        layoutEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        tvEmptyMessage.setText(groups ? R.string.home_no_groups : R.string.home_no_bulbs);
        btnAdd.setText(groups ? R.string.home_create_group : R.string.home_add_bulb);
    }

    void refreshLists() {
        bulbsAdapter.notifyDataSetChanged();
        groupsAdapter.notifyDataSetChanged();
        // showTab runs again because an add or delete may have emptied or filled the visible list.
        showTab();
    }

    //Saved bulbs and groups================================

    /**
     * Fills BeldezaApp's maps from the database. Group members come back as addresses only, so
     * each is replaced by the saved bulb with that address; an address with no saved bulb is left
     * out.
     */
    void loadSavedItems() {
        // The maps are cleared first, so a reload keeps no bulb or group that has left the
        // database.
        BeldezaApp.mapConnectedBulbs.clear();
        BeldezaApp.mapConnectedGroups.clear();
        listBulbs.clear();
        listGroups.clear();

        for (BeldezaBulbDevice bulb : dataSource.getSavedBulbs()) {
            BeldezaApp.mapConnectedBulbs.put(bulb.getDeviceMacAddress(), bulb);
            listBulbs.add(bulb);
        }
        for (BulbsGroup group : dataSource.getSavedGroups()) {
            ArrayList<BeldezaBulbDevice> members = new ArrayList<>();
            for (BeldezaBulbDevice member : group.getListDevices()) {
                // Members are matched by MAC address, so each group shares the very bulb objects
                // in listBulbs. That is what lets deleteBulb and showGroupDialog find them with
                // remove and contains.
                BeldezaBulbDevice bulb = BeldezaApp.mapConnectedBulbs.get(member.getDeviceMacAddress());
                if (bulb != null) {
                    members.add(bulb);
                }
            }
            group.setListDevices(members);
            // The key is boxed as a Long, because an Integer key would never equal the long keys
            // used by get and remove elsewhere.
            BeldezaApp.mapConnectedGroups.put((long) group.getId(), group);
            listGroups.add(group);
        }
        Log.i(TAG, "loaded bulbs: " + listBulbs.size() + ", groups: " + listGroups.size());
        refreshLists();
    }

    void connectSavedBulbs() {
        if (bulbsConnected) {
            return;
        }
        // The flag is set before the loop, so a permission answer that arrives later does not
        // start a second round of connections.
        bulbsConnected = true;
        for (BeldezaBulbDevice bulb : listBulbs) {
            connectBulb(bulb);
        }
    }

    /**
     * Saved bulbs have no BluetoothDevice yet; it is taken from the adapter by address. When the
     * bulb's services are found, a stored default colour is sent to it.
     */
    void connectBulb(final BeldezaBulbDevice bulb) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        // Without an adapter, the bulb stays unconnected and its row keeps the not-connected
        // label.
        if (adapter == null) {
            Log.w(TAG, "connectBulb: no Bluetooth adapter");
            return;
        }
        if (bulb.getBluetoothDevice() == null) {
            bulb.setBluetoothDevice(adapter.getRemoteDevice(bulb.getDeviceMacAddress()));
        }
        // The receiver is set before connectDevice, so no event from the connection is missed.
        bulb.setBulbBroadcastReceiver(new BLEDevice.BulbBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent, String address, String characteristic) {
                if (BLEBulbService.ACTION_GATT_SERVICES_DISCOVERED.equals(intent.getAction())) {
                    sendDefaultColor(bulb);
                }
                // Every event redraws the bulb rows, so their connected labels stay current.
                bulbsAdapter.notifyDataSetChanged();
            }
        });
        bulb.connectDevice();
    }

    void sendDefaultColor(BeldezaBulbDevice bulb) {
        String address = bulb.getDeviceMacAddress();
        String defaultName = dataSource.getDefaultName(address);
        // A bulb gets a colour on connect only when DataSource has a default name stored for its
        // address.
        if (defaultName != null) {
            int color = dataSource.getDefaultColor(address);
            Log.i(TAG, "default " + defaultName + " for " + address + ": " + color);
            bulb.sendBulbColor(color, 0);
        }
    }

    void startBulbService() {
        Intent intent = new Intent(this, BLEBulbService.class);
        intent.setAction(BLEBulbService.START_SERVICE);
        // A failure to start the service is printed, and onCreate continues without it.
        try {
            ContextCompat.startForegroundService(this, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Permissions===========================================

    private String[] bluetoothPermissions() {
        // On Android 12 and later, scanning and connecting need BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT. Earlier versions need fine location to receive BLE scan results.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    boolean hasBluetoothPermissions() {
        for (String permission : bluetoothPermissions()) {
            // Every permission in the set must be granted. One missing permission counts as not
            // granted.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the Bluetooth permissions, and for notifications too so the service's notification
     * can show; only the Bluetooth ones decide what happens next.
     */
    void requestBluetoothPermissions(int requestCode) {
        ArrayList<String> permissions = new ArrayList<>();
        for (String permission : bluetoothPermissions()) {
            permissions.add(permission);
        }
        // POST_NOTIFICATIONS exists from Android 13 on, so it is asked only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code is ignored.
        if (requestCode != REQUEST_CONNECT && requestCode != REQUEST_SCAN) {
            return;
        }
        // The current grant state is checked instead of grantResults, so a refused notification
        // permission does not block Bluetooth.
        if (!hasBluetoothPermissions()) {
            Toast.makeText(this, R.string.home_permission_needed, Toast.LENGTH_LONG).show();
            return;
        }
        // After a grant the saved bulbs always connect. bulbsConnected turns this into a no-op
        // when they already did.
        connectSavedBulbs();
        if (requestCode == REQUEST_SCAN) {
            // Only the Add path goes on to scan.
            startScan();
        }
    }

    //Scan==================================================

    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The result is null when the device has no Bluetooth service.
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Opens the scanned-devices panel and scans for SCAN_PERIOD. Needs the permissions and
     * Bluetooth turned on; otherwise it asks for them first.
     */
    void startScan() {
        if (!hasBluetoothPermissions()) {
            requestBluetoothPermissions(REQUEST_SCAN);
            return;
        }
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) {
            Toast.makeText(this, R.string.home_no_bluetooth, Toast.LENGTH_LONG).show();
            return;
        }
        if (!adapter.isEnabled()) {
            // The system is asked to turn Bluetooth on. The scan does not resume by itself, so the
            // user taps Add again.
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        // getBluetoothLeScanner can return null, for example while Bluetooth is turning off.
        if (scanner == null) {
            Toast.makeText(this, R.string.home_no_bluetooth, Toast.LENGTH_LONG).show();
            return;
        }

        // All three are cleared together, so rows, choices and listScanned stay aligned at index
        // 0.
        listScanned.clear();
        scannedAdapter.clear();
        listViewScannedDevices.clearChoices();
        relativeScannedDevices.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        tv_preview.setText(R.string.home_searching);

        // The flag is set before startScan, so a quick failure callback still stops the scan.
        scanning = true;
        // Only devices advertising the bulbs' service are reported.
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(BeldezaBulbDevice.SERVICE_UUID)).build();
        scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
        // After 10 seconds stopScanRunnable calls stopScan. The panel stays open so ticked devices
        // can still be added.
        handler.postDelayed(stopScanRunnable, SCAN_PERIOD);
    }

    private final Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    void stopScan() {
        // A pending timeout is removed, so an earlier stop leaves no later call waiting.
        handler.removeCallbacks(stopScanRunnable);
        progressBar.setVisibility(View.GONE);
        if (scanning && scanner != null) {
            scanning = false;
            try {
                // An exception from stopScan is printed and ignored, because the scan is already
                // treated as stopped.
                scanner.stopScan(scanCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Offers each found device once; saved bulbs are not offered again.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String address = device.getAddress();
            // Devices already saved as bulbs are never offered again.
            if (BeldezaApp.mapConnectedBulbs.containsKey(address)) {
                return;
            }
            // A device reports many times during one scan, so its address is compared with each
            // one already listed.
            for (BluetoothDevice listed : listScanned) {
                if (listed.getAddress().equals(address)) {
                    return;
                }
            }
            listScanned.add(device);
            String name = device.getName();
            // An empty or null name shows as the unnamed-bulb text above the address.
            scannedAdapter.add((TextUtils.isEmpty(name) ? getString(R.string.home_unnamed_bulb) : name) + "\n" + address);
            // The plural resource picks its form from the count. For example, 1 device and 3
            // devices use different texts.
            tv_preview.setText(getResources().getQuantityString(R.plurals.home_found, listScanned.size(), listScanned.size()));
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "onScanFailed: " + errorCode);
            stopScan();
            tv_preview.setText(R.string.home_scan_failed);
        }
    };

    /**
     * Done: saves and connects every ticked device, then closes the panel.
     */
    void addChosenBulbs() {
        // The scan is stopped first, so no new row shifts the positions while the checked ones are
        // read.
        stopScan();
        SparseBooleanArray checked = listViewScannedDevices.getCheckedItemPositions();
        for (int i = 0; i < listScanned.size(); i++) {
            // Unticked positions are skipped, and so is every position when no choice array
            // exists.
            if (checked == null || !checked.get(i)) {
                continue;
            }
            BluetoothDevice device = listScanned.get(i);
            BeldezaBulbDevice bulb = new BeldezaBulbDevice(this, device, 0);
            if (TextUtils.isEmpty(bulb.getDeviceName())) {
                bulb.setDeviceName(getString(R.string.home_unnamed_bulb));
            }
            // The bulb is saved first, then put in the map and the list, then connected. Each new
            // bulb gets the same receiver as a saved one.
            dataSource.insertBulb(bulb);
            BeldezaApp.mapConnectedBulbs.put(bulb.getDeviceMacAddress(), bulb);
            listBulbs.add(bulb);
            connectBulb(bulb);
        }
        listScanned.clear();
        scannedAdapter.clear();
        listViewScannedDevices.clearChoices();
        relativeScannedDevices.setVisibility(View.GONE);
        // Added bulbs show on the bulbs tab.
        tabs.getTabAt(TAB_BULBS).select();
        // refreshLists is called explicitly because select() does not fire onTabSelected when the
        // bulbs tab was already selected.
        refreshLists();
    }

    //Rename and delete=====================================

    void showRenameDialog(final BeldezaBulbDevice bulb) {
        final EditText et = new EditText(this);
        et.setSingleLine();
        et.setText(bulb.getDeviceName());
        et.setSelectAllOnFocus(true);
        new AlertDialog.Builder(this)
                .setTitle(R.string.home_rename)
                .setView(et)
                .setPositiveButton(R.string.home_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = et.getText().toString().trim();
                        // A blank name is ignored. The dialog closes and the old name stays.
                        if (name.isEmpty()) {
                            return;
                        }
                        bulb.setDeviceName(name);
                        // The new name is written to the database, and refreshLists shows it in
                        // the bulb row and in every group subtitle.
                        dataSource.updateBulb(bulb);
                        refreshLists();
                    }
                })
                .setNegativeButton(R.string.home_cancel, null)
                .show();
    }

    void confirmDelete(String name, final BeldezaBulbDevice bulb, final BulbsGroup group) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.home_delete_question, name))
                .setPositiveButton(R.string.home_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Callers pass exactly one of bulb and group, and the other is null.
                        if (bulb != null) {
                            deleteBulb(bulb);
                        } else {
                            deleteGroup(group);
                        }
                    }
                })
                .setNegativeButton(R.string.home_cancel, null)
                .show();
    }

    /**
     * Disconnects the bulb and removes it from the database, from every group and from the lists.
     */
    void deleteBulb(BeldezaBulbDevice bulb) {
        // The bulb is disconnected before its object is dropped from the map and the lists.
        bulb.disconnectDevice();
        dataSource.deleteBulb(bulb);
        // Its group memberships are removed in the database by address. The loop below removes
        // them from the in-memory groups, which may leave a group with no members.
        dataSource.deleteGroupDevices(bulb.getDeviceMacAddress());
        BeldezaApp.mapConnectedBulbs.remove(bulb.getDeviceMacAddress());
        listBulbs.remove(bulb);
        for (BulbsGroup group : listGroups) {
            group.getListDevices().remove(bulb);
        }
        refreshLists();
    }

    void deleteGroup(BulbsGroup group) {
        dataSource.deleteGroup(group);
        // The map entry goes first, because sendGroupID reads each bulb's group from
        // mapConnectedGroups.
        BeldezaApp.mapConnectedGroups.remove((long) group.getId());
        listGroups.remove(group);
        // The former members are told, so a connected bulb learns it no longer belongs to the
        // group.
        sendGroupID(group.getListDevices());
        updateGroupWidget(group.getId());
        refreshLists();
    }

    /**
     * A widget linked to the group shows its new members, or "Room Deleted", at once instead of
     * at the launcher's next periodic update.
     */
    void updateGroupWidget(long groupId) {
        int widgetId = dataSource.GetWidgetByGID(groupId);
        // -1 means no widget is linked to the group.
        if (widgetId != -1) {
            // An explicit update broadcast to BeldezaWidget with just this widget's id makes its
            // provider redraw that widget only.
            sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, BeldezaWidget.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        }
    }

    //Groups================================================

    /**
     * Creates a group (group null) or edits the members of one. The name is asked only when
     * creating.
     */
    void showGroupDialog(final BulbsGroup group) {
        // A group needs bulbs to choose from, so with none the dialog is not shown.
        if (listBulbs.isEmpty()) {
            Toast.makeText(this, R.string.home_add_bulbs_first, Toast.LENGTH_LONG).show();
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_home_group, null);
        final EditText etName = view.findViewById(R.id.dialog_home_group_et_name);
        final ListView lvBulbs = view.findViewById(R.id.dialog_home_group_list_bulbs);

        // The names are in the order of listBulbs, so a checked position in the dialog is an index
        // into listBulbs.
        ArrayList<String> names = new ArrayList<>();
        for (BeldezaBulbDevice bulb : listBulbs) {
            names.add(bulb.getDeviceName());
        }
        lvBulbs.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvBulbs.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        if (group != null) {
            etName.setVisibility(View.GONE);
            for (int i = 0; i < listBulbs.size(); i++) {
                // When editing, the current members start ticked. contains works because
                // loadSavedItems put the same bulb objects into the group.
                lvBulbs.setItemChecked(i, group.getListDevices().contains(listBulbs.get(i)));
            }
        }

        new AlertDialog.Builder(this)
                .setTitle(group == null ? getString(R.string.home_create_group) : group.getName())
                .setView(view)
                .setPositiveButton(R.string.home_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<BeldezaBulbDevice> members = new ArrayList<>();
                        SparseBooleanArray checked = lvBulbs.getCheckedItemPositions();
                        for (int i = 0; i < listBulbs.size(); i++) {
                            if (checked.get(i)) {
                                members.add(listBulbs.get(i));
                            }
                        }
                        // An empty choice is refused with a toast. The dialog still closes and
                        // nothing is saved.
                        if (members.isEmpty()) {
                            Toast.makeText(HomeActivity.this, R.string.home_choose_bulbs, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (group == null) {
                            String name = etName.getText().toString().trim();
                            // A blank name gets a numbered default one higher than the group
                            // count. For example, with 2 groups the new one is number 3.
                            createGroup(name.isEmpty() ? getString(R.string.home_group_default_name, listGroups.size() + 1) : name, members);
                        } else {
                            updateGroupMembers(group, members);
                        }
                    }
                })
                .setNegativeButton(R.string.home_cancel, null)
                .show();
    }

    void createGroup(String name, ArrayList<BeldezaBulbDevice> members) {
        BulbsGroup group = new BulbsGroup();
        group.setName(name);
        group.setListDevices(members);
        // Groups start white, like a bulb with no colour read yet; BulbsGroup starts both timers
        // off.
        group.setAlpha(255);
        group.setRed(255);
        group.setGreen(255);
        group.setBlue(255);

        long id = dataSource.insertGroup(group);
        // A negative id means the insert failed, so nothing is added to the map or the list.
        if (id < 0) {
            Toast.makeText(this, R.string.home_group_not_saved, Toast.LENGTH_LONG).show();
            return;
        }
        group.setId((int) id);
        // The map is keyed by the long id returned by insertGroup, the same key loadSavedItems
        // uses after the cast.
        BeldezaApp.mapConnectedGroups.put(id, group);
        listGroups.add(group);
        // The bulbs are told after the map holds the group, as sendGroupID requires.
        sendGroupID(members);
        tabs.getTabAt(TAB_GROUPS).select();
        refreshLists();
    }

    /**
     * Bulbs taken out of the group are told their group too, which may now be none.
     */
    void updateGroupMembers(BulbsGroup group, ArrayList<BeldezaBulbDevice> members) {
        // The set is the old members plus the new ones, in order and without duplicates. For
        // example, old {A, B} and new {B, C} give A, B, C, so A learns it has left the group.
        LinkedHashSet<BeldezaBulbDevice> changed = new LinkedHashSet<>(group.getListDevices());
        changed.addAll(members);
        group.setListDevices(members);
        // The members are saved before the bulbs are told, so the database and the map agree by
        // then.
        dataSource.updateGroupDevices(group);
        sendGroupID(changed);
        updateGroupWidget(group.getId());
        refreshLists();
    }

    /**
     * sendGroupID reads the bulb's group from mapConnectedGroups, so call it after the map
     * changed.
     */
    private void sendGroupID(Iterable<BeldezaBulbDevice> bulbs) {
        for (BeldezaBulbDevice bulb : bulbs) {
            // Unconnected bulbs are skipped here. They are not told their group later by this
            // code.
            if (bulb.isConnected()) {
                bulb.sendGroupID();
            }
        }
    }

    //Power and navigation==================================

    /**
     * Turns every connected bulb on or off, alternately, and shows the state on the power icon.
     */
    void switchAllBulbs() {
        // The flag flips before the loop. It starts true, so the first press turns every connected
        // bulb off and the second turns them back on.
        allOn = !allOn;
        // The loop runs over the map, not the list, and unconnected bulbs are skipped, though the
        // icon still changes.
        for (BeldezaBulbDevice bulb : BeldezaApp.mapConnectedBulbs.values()) {
            if (!bulb.isConnected()) {
                continue;
            }
            if (allOn) {
                bulb.turnOn();
            } else {
                bulb.turnOff();
            }
        }
        ivPower.setImageResource(allOn ? R.drawable.home_power_on : R.drawable.home_power_off);
    }

    void openControl(BeldezaBulbDevice bulb) {
        Intent intent = new Intent(this, ControlActivity.class);
        // These extras are the ones ControlActivity and its fragments read for a single bulb.
        intent.putExtra("ItemType", 1234);
        intent.putExtra("Address", bulb.getDeviceMacAddress());
        startActivity(intent);
    }

    void openControl(BulbsGroup group) {
        ArrayList<String> addresses = new ArrayList<>();
        for (BeldezaBulbDevice bulb : group.getListDevices()) {
            addresses.add(bulb.getDeviceMacAddress());
        }
        Intent intent = new Intent(this, ControlActivity.class);
        intent.putExtra("ItemType", 4321);
        intent.putStringArrayListExtra("Addresses", addresses);
        // The id is cast to long because ControlActivity reads it with getLongExtra, which returns
        // its default for an int extra.
        intent.putExtra("GroupID", (long) group.getId());
        startActivity(intent);
    }

    void openDrawerEntry(int itemId) {
        Intent intent;
        switch (itemId) {
            case R.id.nav_settings:
                intent = new Intent(this, SettingsActivity.class);
                break;
            case R.id.nav_customer:
                intent = new Intent(this, CustomerActivity.class);
                break;
            case R.id.nav_follow:
                intent = new Intent(this, FollowActivity.class);
                break;
            case R.id.nav_register:
                // BrowserActivity is told which page to show by "url_type".
                intent = new Intent(this, BrowserActivity.class).putExtra("url_type", "Register");
                break;
            case R.id.nav_shop:
                intent = new Intent(this, BrowserActivity.class).putExtra("url_type", "Shop");
                break;
            case R.id.nav_ticket:
                intent = new Intent(this, BrowserActivity.class).putExtra("url_type", "Ticket");
                break;
            default:
                // Unknown menu ids start nothing.
                return;
        }
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer, then the scan panel, before leaving the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (relativeScannedDevices.getVisibility() == View.VISIBLE) {
            stopScan();
            relativeScannedDevices.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The bulbs hold this activity as their context, so they are disconnected and the maps
     * emptied here; a new HomeActivity loads and connects them again. Leaving the app also stops
     * the service and its notification.
     */
    @Override
    protected void onDestroy() {
        // The scan is stopped first, so no result arrives after the views go away.
        stopScan();
        for (BeldezaBulbDevice bulb : listBulbs) {
            bulb.disconnectDevice();
        }
        BeldezaApp.mapConnectedBulbs.clear();
        BeldezaApp.mapConnectedGroups.clear();
        // The service is stopped only when the activity is really finishing. On a re-creation such
        // as a rotation, the next HomeActivity reconnects and keeps the service running.
        if (isFinishing()) {
            Intent intent = new Intent(this, BLEBulbService.class);
            intent.setAction(BLEBulbService.STOP_SERVICE);
            try {
                startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The database is closed last, after every step above that may still use it.
        dataSource.close();
        super.onDestroy();
    }
}
