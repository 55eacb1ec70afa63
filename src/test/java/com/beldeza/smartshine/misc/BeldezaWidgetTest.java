/*
 * Drives a home-screen widget end to end under Robolectric. A two-bulb group is stored, the
 * configure activity binds a widget to it, and the widget's 50 % button is pressed while only one
 * member is connected through a shadowed GATT. The bytes written to that GATT are decoded and
 * compared with the half-value red command. The group is then edited through HomeActivity's
 * long-click menu and dialog, and the widget's text and latest broadcast are checked against the
 * edit. BeldezaApp.mapConnectedBulbs is static shared state, so setUp empties it before each test.
 */
package com.beldeza.smartshine.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.beldeza.smartshine.BulbGatt;
import com.beldeza.smartshine.R;
import com.beldeza.smartshine.activities.BeldezaApp;
import com.beldeza.smartshine.activities.HomeActivity;
import com.beldeza.smartshine.ble.BLEBulbService;
import com.beldeza.smartshine.ble.BeldezaBulbDevice;
import com.beldeza.smartshine.ble.BulbsGroup;
import com.beldeza.smartshine.database.DataSource;
import com.beldeza.smartshine.widget.BeldezaWidget;
import com.beldeza.smartshine.widget.BeldezaWidgetConfigureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Collections;
import java.util.List;

/**
 * A widget configured for a group shows it, and its 50 % button halves the brightness of the
 * group's connected bulbs, skipping members that are not connected. When the group's members
 * change in the app, the widget follows at once.
 */
@RunWith(RobolectricTestRunner.class)
public class BeldezaWidgetTest {

  /**
   * Both addresses are group members. Only NEAR is ever connected, so AWAY shows that unconnected
   * members are skipped, and AWAY is the member later removed.
   */
  private static final String AWAY = "AA:BB:CC:00:00:01";
  private static final String NEAR = "AA:BB:CC:00:00:02";

  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Grants BLUETOOTH_CONNECT before any bulb is built, so permission checks during connect and
    // write see it as granted.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    // The map is static and outlives a single test. Clearing it keeps bulbs connected by an
    // earlier test out of this one.
    BeldezaApp.mapConnectedBulbs.clear();
  }

  @Test
  public void configuredWidgetSetsGroupToHalfBrightness() throws Exception {
    DataSource source = new DataSource(app);
    source.open();
    BulbsGroup group = new BulbsGroup();
    group.setName("Living Room");
    for (String mac : new String[]{AWAY, NEAR}) {
      // Members are built with no BluetoothDevice. Only their MAC addresses are stored with the
      // group.
      BeldezaBulbDevice member = new BeldezaBulbDevice(app, null, 0);
      member.setDeviceMacAddress(mac);
      group.getListDevices().add(member);
    }
    // The returned id is what the configure step must save as the widget's room_id.
    long groupId = source.insertGroup(group);

    AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    // Robolectric creates a widget instance from the given provider class and layout. The returned
    // id is passed to the configure screen in the standard extra.
    int widgetId = shadowOf(widgets).createWidget(BeldezaWidget.class, R.layout.beldeza_widget);
    Intent configure = new Intent(app, BeldezaWidgetConfigureActivity.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    BeldezaWidgetConfigureActivity screen =
        Robolectric.buildActivity(BeldezaWidgetConfigureActivity.class, configure).setup().get();
    // Drains main-looper tasks posted during setup, so the screen has settled before the add
    // button is clicked.
    shadowOf(Looper.getMainLooper()).idle();
    screen.findViewById(R.id.add_button).performClick();

    // RESULT_OK tells the host that configuration succeeded.
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    assertEquals(groupId, source.GetWidgetByWID(widgetId).getInt("room_id"));
    View widget = shadowOf(widgets).getViewFor(widgetId);
    assertEquals("Living Room", ((TextView) widget.findViewById(R.id.top_txt)).getText().toString());
    // Both members count in this text, whether connected or not.
    assertEquals("Devices 2", ((TextView) widget.findViewById(R.id.appwidget_text)).getText().toString());

    // Only the second member is connected, showing red.
    BluetoothGatt gatt = connectBulb(NEAR);
    // Full red is hue 0, full saturation and full value. Halving it should change only the value.
    BeldezaApp.mapConnectedBulbs.get(NEAR).setRed(0xFF);

    widget.findViewById(R.id.btn50).performClick();
    // Idling runs the work the click posted, including the GATT write, before the written bytes
    // are read back.
    shadowOf(Looper.getMainLooper()).idle();

    // The expected colour is red at HSV value 0.5. Color.HSVToColor gives it a red channel of
    // about half of 255, with green and blue at zero.
    float[] half = {0f, 1f, 0.5f};
    int expected = Color.HSVToColor(half);
    // decodeArray fills these five bytes from the raw write, and the assertion needs it to return
    // true: command, ALPHA_COLOR, then red, green and blue.
    byte[] sent = new byte[5];
    BeldezaBulbDevice bulb = BeldezaApp.mapConnectedBulbs.get(NEAR);
    byte[] written = shadowOf(gatt).getLatestWrittenBytes();
    assertNotNull("nothing written to the connected bulb", written);
    assertTrue(bulb.decodeArray((byte) 5, written, sent));
    assertArrayEquals(new byte[]{BeldezaBulbDevice.CMD_COLOR, BeldezaBulbDevice.ALPHA_COLOR,
        (byte) Color.red(expected), 0, 0}, sent);

    // In the app the first member leaves the group: the widget's buttons act on the other alone.
    for (String mac : new String[]{AWAY, NEAR}) {
      // Both bulbs are also inserted as saved bulbs, each named by its MAC, before HomeActivity is
      // built.
      BeldezaBulbDevice saved = new BeldezaBulbDevice(app, null, 0);
      saved.setDeviceMacAddress(mac);
      saved.setDeviceName(mac);
      source.insertBulb(saved);
    }
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    // The long-click below targets the list's first child, which is the only group stored in this
    // test's database.
    home.findViewById(R.id.activity_home_iv_mode).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ListView groups = home.findViewById(R.id.activity_home_list_view_groups);
    groups.getOnItemLongClickListener().onItemLongClick(groups, groups.getChildAt(0), 0, 0);
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    // Item 0 of the popup opens the edit dialog that is read back next.
    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
    AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
    ((ListView) shadowOf(edit).getView().findViewById(R.id.dialog_home_group_list_bulbs)).setItemChecked(0, false);
    edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    // The widget view already shows one device without any further update call from the test, so
    // the dialog's save alone refreshes the widget.
    assertEquals("Devices 1", ((TextView) widget.findViewById(R.id.appwidget_text)).getText().toString());
    widget.findViewById(R.id.btn50).performClick();
    // This second press is checked through the broadcast it sends, whose devices extra must hold
    // NEAR only.
    List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
    assertEquals(Collections.singletonList(NEAR),
        broadcasts.get(broadcasts.size() - 1).getStringArrayListExtra("devices"));
    source.close();
  }

  /** The bulb's side: a GATT with the SmartShine service that accepts writes. */
  private BluetoothGatt connectBulb(String mac) {
    // Starts a real BLEBulbService and registers its binder, so the app's bindService calls for
    // that component reach this instance.
    BLEBulbService service = Robolectric.setupService(BLEBulbService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, BLEBulbService.class), service.onBind(null));
    // A plain activity serves as the bulb's context.
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    BeldezaBulbDevice bulb = new BeldezaBulbDevice(host, device, 0);
    // The bulb goes into the shared map before connectDevice, because the rest of the test looks
    // it up there by MAC.
    BeldezaApp.mapConnectedBulbs.put(mac, bulb);
    bulb.connectDevice();
    shadowOf(Looper.getMainLooper()).idle();

    BluetoothGatt gatt = BulbGatt.offerService(device);
    // Reports the connection for this MAC. Idling afterwards lets the app handle it, and
    // isConnected must then be true. The gatt is returned so the caller can read written bytes
    // through its shadow.
    shadowOf(gatt).notifyConnection(mac);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(bulb.isConnected());
    return gatt;
  }
}
