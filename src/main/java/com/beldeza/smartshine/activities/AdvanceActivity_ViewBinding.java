/*
 * Binds six view fields of AdvanceActivity to views looked up by resource id, and clears them
 * again on unbind. The one-argument constructor searches the window's decor view, and the
 * two-argument one searches any given root. Each lookup uses Butter Knife's
 * findRequiredViewAsType, which throws when the id is absent or the view has another type.
 */
package com.beldeza.smartshine.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beldeza.smartshine.R;

public class AdvanceActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while the bindings are live; unbind sets it to null so that a second unbind can be
   * detected.
   */
  private AdvanceActivity target;

  @UiThread
  public AdvanceActivity_ViewBinding(AdvanceActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AdvanceActivity_ViewBinding(AdvanceActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.advance_toolbar, "field 'toolbar'", Toolbar.class);
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.toolbar_tv_title, "field 'tv_title'", TextView.class);
    target.tv_switch = Utils.findRequiredViewAsType(source, R.id.advance_tv_switch, "field 'tv_switch'", TextView.class);
    target.tv_content = Utils.findRequiredViewAsType(source, R.id.advance_tv_content, "field 'tv_content'", TextView.class);
    target.anim = Utils.findRequiredViewAsType(source, R.id.advance_iv_display, "field 'anim'", ImageView.class);
    target.rl_switch = Utils.findRequiredViewAsType(source, R.id.advance_switch_layout, "field 'rl_switch'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AdvanceActivity target = this.target;
    // A repeated unbind throws instead of nulling the fields a second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.tv_title = null;
    target.tv_switch = null;
    target.tv_content = null;
    target.anim = null;
    target.rl_switch = null;
  }
}
