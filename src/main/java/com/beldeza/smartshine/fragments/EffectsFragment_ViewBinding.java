/*
 * Binds the fragment's effects ListView from its layout by id, and clears it again on unbind. A
 * second unbind throws because the target is cleared on the first.
 */
package com.beldeza.smartshine.fragments;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beldeza.smartshine.R;

public class EffectsFragment_ViewBinding implements Unbinder {
  private EffectsFragment target;

  public EffectsFragment_ViewBinding(EffectsFragment target, View source) {
    this.target = target;

    target.lv_effects = Utils.findRequiredViewAsType(source, R.id.fragment_effects_list_view, "field 'lv_effects'", ListView.class);
  }

  @Override
  public void unbind() {
    EffectsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lv_effects = null;
  }
}
