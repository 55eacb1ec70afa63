/*
 * Fills a HomeActivity's view fields: the navigation drawer and its view, the toolbar, tabs,
 * swipeable bulb and group lists, a scanned-device panel with its list and buttons, empty-state
 * views, a progress bar and the main content frame. The constructor looks each one up by id under
 * a root view and casts it to its declared type. unbind nulls all nineteen fields and drops the
 * target, and a second unbind throws. If the layout lacks any of these ids, or gives one of them
 * another view class, binding fails at once instead of leaving a null field.
 */
package com.beldeza.smartshine.activities;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.beldeza.smartshine.R;

public class HomeActivity_ViewBinding implements Unbinder {
  private HomeActivity target;

  public HomeActivity_ViewBinding(HomeActivity target) {
    // The decor view is the search root, so setContentView must have run before binding.
    this(target, target.getWindow().getDecorView());
  }

  public HomeActivity_ViewBinding(HomeActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // Both the bulb and group lists must be SwipeMenuListView in the layout, otherwise the typed
    // lookup throws for these fields.
    target.listViewBulbs = Utils.findRequiredViewAsType(source, R.id.activity_home_list_view_bulbs, "field 'listViewBulbs'", SwipeMenuListView.class);
    target.listViewGroups = Utils.findRequiredViewAsType(source, R.id.activity_home_list_view_groups, "field 'listViewGroups'", SwipeMenuListView.class);
    target.tabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabs'", TabLayout.class);
    // The scanned-device panel, its cancel icon, its ListView and its done button are bound as
    // separate required views.
    target.relativeScannedDevices = Utils.findRequiredViewAsType(source, R.id.activity_home_relative_scanned_devices, "field 'relativeScannedDevices'", RelativeLayout.class);
    target.ivCancel = Utils.findRequiredViewAsType(source, R.id.activity_home_iv_cancel, "field 'ivCancel'", ImageView.class);
    // Unlike the bulb and group lists, the scanned-device list is a plain ListView with no swipe
    // menu.
    target.listViewScannedDevices = Utils.findRequiredViewAsType(source, R.id.activity_home_list_view_scanned_devices, "field 'listViewScannedDevices'", ListView.class);
    target.btnDone = Utils.findRequiredViewAsType(source, R.id.activity_home_btn_done, "field 'btnDone'", Button.class);
    target.ivPower = Utils.findRequiredViewAsType(source, R.id.activity_home_iv_power, "field 'ivPower'", ImageView.class);
    // layoutEmpty and tvEmptyMessage are the empty-state views, which the activity controls apart
    // from the lists.
    target.layoutEmpty = Utils.findRequiredViewAsType(source, R.id.activity_home_layout_empty_view, "field 'layoutEmpty'", RelativeLayout.class);
    target.ivMode = Utils.findRequiredViewAsType(source, R.id.activity_home_iv_mode, "field 'ivMode'", ImageView.class);
    target.tvEmptyMessage = Utils.findRequiredViewAsType(source, R.id.activity_home_tv_empty_message, "field 'tvEmptyMessage'", TextView.class);
    target.btnAdd = Utils.findRequiredViewAsType(source, R.id.activity_home_btn_add, "field 'btnAdd'", Button.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.activity_home_progress_bar, "field 'progressBar'", ProgressBar.class);
    // drawerLayout and navigationView come from the drawer_layout and nav_view ids; the activity's
    // drawer code depends on both being present.
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
    target.toolbar_iv = Utils.findRequiredViewAsType(source, R.id.toolbar_iv, "field 'toolbar_iv'", ImageView.class);
    target.navigationView = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'navigationView'", NavigationView.class);
    // main_content is bound as a FrameLayout, so a different container type under that id would
    // fail the cast.
    target.main_frame = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'main_frame'", FrameLayout.class);
    target.tv_preview = Utils.findRequiredViewAsType(source, R.id.activity_home_tv_preview, "field 'tv_preview'", TextView.class);
  }

  @Override
  public void unbind() {
    HomeActivity target = this.target;
    // Guards against unbinding twice by checking the target cleared below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears every field set in the constructor so the activity no longer refers to the views
    // after unbinding.
    target.toolbar = null;
    target.listViewBulbs = null;
    target.listViewGroups = null;
    target.tabs = null;
    target.relativeScannedDevices = null;
    target.ivCancel = null;
    target.listViewScannedDevices = null;
    target.btnDone = null;
    target.ivPower = null;
    target.layoutEmpty = null;
    target.ivMode = null;
    target.tvEmptyMessage = null;
    target.btnAdd = null;
    target.progressBar = null;
    target.drawerLayout = null;
    target.toolbar_iv = null;
    target.navigationView = null;
    target.main_frame = null;
    target.tv_preview = null;
  }
}
