/*
 * Fills a FollowActivity's fourteen view fields from its layout: the toolbar and title, and for
 * each of the three networks a label, an info text, an icon and a container layout. The
 * constructor finds each view by id under a root view and casts it to the field's type. unbind
 * nulls every field it set and drops the target, so the pair must stay in step when a field is
 * added or removed.
 */
package com.beldeza.smartshine.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beldeza.smartshine.R;

public class FollowActivity_ViewBinding implements Unbinder {
  private FollowActivity target;

  public FollowActivity_ViewBinding(FollowActivity target) {
    // Searches the window's decor view, so the activity's content view has to be in place first;
    // FollowActivity.onCreate calls ButterKnife.bind after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  public FollowActivity_ViewBinding(FollowActivity target, View source) {
    this.target = target;

    // Fields are bound in an order unrelated to their declarations, which is harmless because each
    // lookup is independent.
    target.tv_fb_info = Utils.findRequiredViewAsType(source, R.id.activity_follow_fb_info, "field 'tv_fb_info'", TextView.class);
    target.tv_insta_info = Utils.findRequiredViewAsType(source, R.id.activity_follow_insta_info, "field 'tv_insta_info'", TextView.class);
    target.iv_fb = Utils.findRequiredViewAsType(source, R.id.activity_follow_iv_fb, "field 'iv_fb'", ImageView.class);
    target.iv_insta = Utils.findRequiredViewAsType(source, R.id.activity_follow_iv_insta, "field 'iv_insta'", ImageView.class);
    target.iv_twitter = Utils.findRequiredViewAsType(source, R.id.activity_follow_iv_twitter, "field 'iv_twitter'", ImageView.class);
    target.tv_fb = Utils.findRequiredViewAsType(source, R.id.activity_follow_tv_fb, "field 'tv_fb'", TextView.class);
    target.tv_insta = Utils.findRequiredViewAsType(source, R.id.activity_follow_tv_insta, "field 'tv_insta'", TextView.class);
    target.tv_twitter_info = Utils.findRequiredViewAsType(source, R.id.activity_follow_twitter_info, "field 'tv_twitter_info'", TextView.class);
    target.tv_twitter = Utils.findRequiredViewAsType(source, R.id.activity_follow_tv_twitter, "field 'tv_twitter'", TextView.class);
    // The three RelativeLayouts are bound as required views, so the layout must contain all of
    // them even if one network's row is hidden.
    target.relative_fb = Utils.findRequiredViewAsType(source, R.id.activity_follow_relative_fb, "field 'relative_fb'", RelativeLayout.class);
    target.relative_insta = Utils.findRequiredViewAsType(source, R.id.activity_follow_relative_insta, "field 'relative_insta'", RelativeLayout.class);
    target.relative_twitter = Utils.findRequiredViewAsType(source, R.id.activity_follow_relative_twitter, "field 'relative_twitter'", RelativeLayout.class);
    // This uses the generic toolbar id, the same one SettingsActivity binds, so both layouts
    // include a view with that id.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_tv_title, "field 'tvTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    FollowActivity target = this.target;
    // A repeated unbind fails here because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_fb_info = null;
    target.tv_insta_info = null;
    target.iv_fb = null;
    target.iv_insta = null;
    target.iv_twitter = null;
    target.tv_fb = null;
    target.tv_insta = null;
    target.tv_twitter_info = null;
    target.tv_twitter = null;
    target.relative_fb = null;
    target.relative_insta = null;
    target.relative_twitter = null;
    target.toolbar = null;
    target.tvTitle = null;
  }
}
