/*
 * Fills an EffectsPlayer's view fields from its layout, and clears them again later. The
 * constructor looks up each field by resource id under a root view and casts it to the field's
 * declared type. unbind sets the same fields back to null and drops the target, so it can succeed
 * only once per binding.
 */
package com.beldeza.smartshine.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beldeza.smartshine.R;

public class EffectsPlayer_ViewBinding implements Unbinder {
  private EffectsPlayer target;

  /**
   * The window's decor view is the search root, so the activity must have set its content view
   * before this runs or every lookup fails.
   */
  public EffectsPlayer_ViewBinding(EffectsPlayer target) {
    this(target, target.getWindow().getDecorView());
  }

  public EffectsPlayer_ViewBinding(EffectsPlayer target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if no view with this id exists under source or the view is of
    // another class; the quoted text names the field in that error.
    target.lv_effects = Utils.findRequiredViewAsType(source, R.id.effects_player_lv, "field 'lv_effects'", ListView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.player_toolbar, "field 'toolbar'", Toolbar.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_tv_title, "field 'tvTitle'", TextView.class);
    target.iv_play = Utils.findRequiredViewAsType(source, R.id.effects_player_iv_play, "field 'iv_play'", ImageView.class);
    target.iv_volume = Utils.findRequiredViewAsType(source, R.id.effects_player_iv_volume, "field 'iv_volume'", ImageView.class);
    target.volume = Utils.findRequiredViewAsType(source, R.id.effects_player_volume, "field 'volume'", SeekBar.class);
    target.tv_name = Utils.findRequiredViewAsType(source, R.id.effects_player_tv_name, "field 'tv_name'", TextView.class);
    target.rl_view = Utils.findRequiredViewAsType(source, R.id.layout_effect_control, "field 'rl_view'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    EffectsPlayer target = this.target;
    // A second unbind finds target already null and fails here rather than doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lv_effects = null;
    target.toolbar = null;
    target.tvTitle = null;
    target.iv_play = null;
    target.iv_volume = null;
    target.volume = null;
    target.tv_name = null;
    target.rl_view = null;
  }
}
