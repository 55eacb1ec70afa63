/*
 * Wires the two views of an effects-list ViewHolder to its layout. The constructor looks up each
 * view by id in the given row view, checks its type and stores it. unbind later sets both fields
 * to null.
 */
package com.beldeza.smartshine.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beldeza.smartshine.R;

public class EffectsPlayer$EffectsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private EffectsPlayer.EffectsAdapter.ViewHolder target;

  public EffectsPlayer$EffectsAdapter$ViewHolder_ViewBinding(
      EffectsPlayer.EffectsAdapter.ViewHolder target, View source) {
    this.target = target;

    target.ivType = Utils.findRequiredViewAsType(source, R.id.listview_iv_type, "field 'ivType'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.listview_scene_name, "field 'tvName'", TextView.class);
  }

  @Override
  public void unbind() {
    EffectsPlayer.EffectsAdapter.ViewHolder target = this.target;
    // The first unbind call clears the target, so a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivType = null;
    target.tvName = null;
  }
}
