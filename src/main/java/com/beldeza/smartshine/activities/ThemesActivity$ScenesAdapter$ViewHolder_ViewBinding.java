/*
 * Binds the three views of one scene row onto a ScenesAdapter.ViewHolder and clears them in
 * unbind; the ViewHolder constructor's ButterKnife.bind(this, view) reaches it with the row view
 * as source.
 */
package com.beldeza.smartshine.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beldeza.smartshine.R;

/**
 * Binds a scene row's swatch, name and options button by id.
 */
public class ThemesActivity$ScenesAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ThemesActivity.ScenesAdapter.ViewHolder target;

  /**
   * Searches only the given row view, so each inflated row gets its own three views.
   */
  public ThemesActivity$ScenesAdapter$ViewHolder_ViewBinding(
      ThemesActivity.ScenesAdapter.ViewHolder target, View source) {
    this.target = target;

    target.ivColor = Utils.findRequiredViewAsType(source, R.id.scene_item_iv, "field 'ivColor'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.scene_item_name, "field 'tvName'", TextView.class);
    target.ivMore = Utils.findRequiredViewAsType(source, R.id.scene_item_more, "field 'ivMore'", ImageView.class);
  }

  @Override
  public void unbind() {
    ThemesActivity.ScenesAdapter.ViewHolder target = this.target;
    // A second unbind throws, since the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivColor = null;
    target.tvName = null;
    target.ivMore = null;
  }
}
