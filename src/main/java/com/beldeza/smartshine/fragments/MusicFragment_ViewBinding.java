/*
 * Binds MusicFragment's microphone and cloud image views from its layout by id, failing if either
 * is missing or of the wrong type. unbind clears both fields, and a second call throws.
 */
package com.beldeza.smartshine.fragments;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beldeza.smartshine.R;

public class MusicFragment_ViewBinding implements Unbinder {
  private MusicFragment target;

  public MusicFragment_ViewBinding(MusicFragment target, View source) {
    this.target = target;

    target.iv_mic = Utils.findRequiredViewAsType(source, R.id.music_mic_next, "field 'iv_mic'", ImageView.class);
    target.iv_cloud = Utils.findRequiredViewAsType(source, R.id.music_cloud_next, "field 'iv_cloud'", ImageView.class);
  }

  @Override
  public void unbind() {
    MusicFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iv_mic = null;
    target.iv_cloud = null;
  }
}
