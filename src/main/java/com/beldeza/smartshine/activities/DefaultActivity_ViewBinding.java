/*
 * Connects DefaultActivity's view fields to the views of its inflated layout and clears them
 * again. The one-argument constructor uses the window's decor view as the lookup root. The
 * two-argument form resolves each id under the given root into the matching field, and unbind sets
 * those fields back to null.
 */
package com.beldeza.smartshine.activities;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beldeza.smartshine.R;

public class DefaultActivity_ViewBinding implements Unbinder {
  private DefaultActivity target;

  public DefaultActivity_ViewBinding(DefaultActivity target) {
    // The decor view is the window root and contains the layout set with setContentView; building
    // this before that call would fail the required-view lookups.
    this(target, target.getWindow().getDecorView());
  }

  public DefaultActivity_ViewBinding(DefaultActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is not found under source or the view has another
    // type, and the quoted field name goes into that error; no listeners are set here, since
    // DefaultActivity.initViews adds them afterwards.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.default_toolbar, "field 'toolbar'", Toolbar.class);
    target.rl_color = Utils.findRequiredViewAsType(source, R.id.default_color_relative, "field 'rl_color'", RelativeLayout.class);
    target.rl_turnoff = Utils.findRequiredViewAsType(source, R.id.default_turn_off_relative, "field 'rl_turnoff'", RelativeLayout.class);
    target.rl_reset = Utils.findRequiredViewAsType(source, R.id.default_reset_brightness_relative, "field 'rl_reset'", RelativeLayout.class);
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.toolbar_tv_title, "field 'tv_title'", TextView.class);
    target.rl_preset = Utils.findRequiredViewAsType(source, R.id.default_preset_relative, "field 'rl_preset'", RelativeLayout.class);
    target.rl_white = Utils.findRequiredViewAsType(source, R.id.default_white_relative, "field 'rl_white'", RelativeLayout.class);
    target.rl_yellow = Utils.findRequiredViewAsType(source, R.id.default_yellow_relative, "field 'rl_yellow'", RelativeLayout.class);
    target.tv_custom_scene = Utils.findRequiredViewAsType(source, R.id.default_tv_color_info, "field 'tv_custom_scene'", TextView.class);
    target.root_view = Utils.findRequiredViewAsType(source, R.id.default_activity_root, "field 'root_view'", RelativeLayout.class);
    target.rl_master = Utils.findRequiredViewAsType(source, R.id.default_master_reset_relative, "field 'rl_master'", RelativeLayout.class);
    target.rl_spring = Utils.findRequiredViewAsType(source, R.id.default_spring_relative, "field 'rl_spring'", RelativeLayout.class);
    target.rl_bedtime = Utils.findRequiredViewAsType(source, R.id.default_bedtime_relative, "field 'rl_bedtime'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    DefaultActivity target = this.target;
    // A second unbind throws because the first call nulled target; clearing target first also
    // stops this binder from holding the activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the fields assigned in the constructor are cleared; code in DefaultActivity that reads
    // them after this point gets null.
    target.toolbar = null;
    target.rl_color = null;
    target.rl_turnoff = null;
    target.rl_reset = null;
    target.tv_title = null;
    target.rl_preset = null;
    target.rl_white = null;
    target.rl_yellow = null;
    target.tv_custom_scene = null;
    target.root_view = null;
    target.rl_master = null;
    target.rl_spring = null;
    target.rl_bedtime = null;
  }
}
