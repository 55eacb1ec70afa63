/*
 * Fills ThemesActivity's five @BindView fields, either under the window's decor view or under a
 * given view, and nulls them all in unbind.
 */
package com.beldeza.smartshine.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beldeza.smartshine.R;

/**
 * Binds ThemesActivity's five views by id; unbind clears them again.
 */
public class ThemesActivity_ViewBinding implements Unbinder {
  private ThemesActivity target;

  public ThemesActivity_ViewBinding(ThemesActivity target) {
    // Looks views up under the decor view, so setContentView must have run.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup throws when its id is absent or its view is of another class, and the message
   * names the field. The layout set before ButterKnife.bind must therefore contain all five ids.
   */
  public ThemesActivity_ViewBinding(ThemesActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.themes_toolbar, "field 'toolbar'", Toolbar.class);
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.toolbar_tv_title, "field 'tv_title'", TextView.class);
    target.lv_scenes = Utils.findRequiredViewAsType(source, R.id.themes_lv, "field 'lv_scenes'", ListView.class);
    target.tv_empty = Utils.findRequiredViewAsType(source, R.id.themes_tv_empty, "field 'tv_empty'", TextView.class);
    target.btn_add = Utils.findRequiredViewAsType(source, R.id.themes_btn_add, "field 'btn_add'", Button.class);
  }

  @Override
  public void unbind() {
    // Only the first unbind succeeds; a second finds target null and throws.
    ThemesActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.tv_title = null;
    target.lv_scenes = null;
    target.tv_empty = null;
    target.btn_add = null;
  }
}
