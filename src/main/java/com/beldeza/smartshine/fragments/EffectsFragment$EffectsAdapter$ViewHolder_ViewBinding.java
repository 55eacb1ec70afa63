/*
 * Binds the four views of one effects list row to a ViewHolder, and later releases them. The
 * constructor finds each view in the row by its id and stores it in the matching holder field. It
 * fails if a view is missing or has the wrong type. unbind lets go of the holder and clears those
 * fields.
 */
package com.beldeza.smartshine.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beldeza.smartshine.R;

public class EffectsFragment$EffectsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private EffectsFragment.EffectsAdapter.ViewHolder target;

  public EffectsFragment$EffectsAdapter$ViewHolder_ViewBinding(
      EffectsFragment.EffectsAdapter.ViewHolder target, View source) {
    this.target = target;

    target.relativeLayout = Utils.findRequiredViewAsType(source, R.id.listview_scene_relative, "field 'relativeLayout'", RelativeLayout.class);
    target.ivType = Utils.findRequiredViewAsType(source, R.id.listview_iv_type, "field 'ivType'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.listview_scene_name, "field 'tvName'", TextView.class);
    target.tv_sub = Utils.findRequiredViewAsType(source, R.id.listview_scene_sub, "field 'tv_sub'", TextView.class);
  }

  @Override
  public void unbind() {
    EffectsFragment.EffectsAdapter.ViewHolder target = this.target;
    // The binding drops its target on the first unbind, so any later call reaches this check and
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.relativeLayout = null;
    target.ivType = null;
    target.tvName = null;
    target.tv_sub = null;
  }
}
