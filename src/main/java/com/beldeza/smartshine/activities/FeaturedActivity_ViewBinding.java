/*
 * Fills a FeaturedActivity's view fields: the toolbar, two list views, the player controls, a
 * theme label and inner layouts. The constructor looks each field up by id under a root view and
 * casts it to the field's type. unbind nulls the same fields and drops the target, and a second
 * call throws. All twelve fields set here are cleared there, so adding a binding means adding it
 * to both methods.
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

public class FeaturedActivity_ViewBinding implements Unbinder {
  private FeaturedActivity target;

  public FeaturedActivity_ViewBinding(FeaturedActivity target) {
    // The decor view is the root searched, so setContentView must already have run on the
    // activity.
    this(target, target.getWindow().getDecorView());
  }

  public FeaturedActivity_ViewBinding(FeaturedActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.featured_toolbar, "field 'toolbar'", Toolbar.class);
    // effectList and sceneList come from the ids list_1 and list_2, so these assignments, not the
    // layout order, decide which list holds which content.
    target.effectList = Utils.findRequiredViewAsType(source, R.id.featured_layout_list_1, "field 'effectList'", ListView.class);
    target.sceneList = Utils.findRequiredViewAsType(source, R.id.featured_layout_list_2, "field 'sceneList'", ListView.class);
    // The title uses the same toolbar_tv_title id as the other screens' bindings, so each of those
    // layouts has to define it.
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.toolbar_tv_title, "field 'tv_title'", TextView.class);
    target.player_layout = Utils.findRequiredViewAsType(source, R.id.featured_linear_player, "field 'player_layout'", RelativeLayout.class);
    target.tv_effect_title = Utils.findRequiredViewAsType(source, R.id.featured_player_tv_name, "field 'tv_effect_title'", TextView.class);
    target.iv_play = Utils.findRequiredViewAsType(source, R.id.featured_player_iv_play, "field 'iv_play'", ImageView.class);
    target.iv_volume = Utils.findRequiredViewAsType(source, R.id.featured_player_iv_volume, "field 'iv_volume'", ImageView.class);
    target.volume_bar = Utils.findRequiredViewAsType(source, R.id.featured_player_volume, "field 'volume_bar'", SeekBar.class);
    target.tv_theme = Utils.findRequiredViewAsType(source, R.id.featured_layout_textView, "field 'tv_theme'", TextView.class);
    // findRequiredView skips the type cast, so featured_view may be any View subclass in the
    // layout.
    target.featured_view = Utils.findRequiredView(source, R.id.featured_player_view, "field 'featured_view'");
    target.inner_layout = Utils.findRequiredViewAsType(source, R.id.featured_relative_inner, "field 'inner_layout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    FeaturedActivity target = this.target;
    // Throws on a repeated unbind because target was set to null by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.effectList = null;
    target.sceneList = null;
    target.tv_title = null;
    target.player_layout = null;
    target.tv_effect_title = null;
    target.iv_play = null;
    target.iv_volume = null;
    target.volume_bar = null;
    target.tv_theme = null;
    target.featured_view = null;
    target.inner_layout = null;
  }
}
