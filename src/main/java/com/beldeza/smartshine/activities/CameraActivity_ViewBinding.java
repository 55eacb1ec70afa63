/*
 * Looks up nine views under a root view by layout id and stores them in CameraActivity's fields,
 * then nulls those fields again on unbind. The one-argument constructor passes the activity's
 * window decor view as the root, and the two-argument one does the lookups. unbind works once per
 * binding.
 */
package com.beldeza.smartshine.activities;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beldeza.smartshine.R;

/**
 * Fills and clears the bound view fields of CameraActivity by their layout ids.
 */
public class CameraActivity_ViewBinding implements Unbinder {
  private CameraActivity target;

  public CameraActivity_ViewBinding(CameraActivity target) {
    // The decor view is the window's root, so every id in the activity's content layout lies
    // beneath it.
    this(target, target.getWindow().getDecorView());
  }

  public CameraActivity_ViewBinding(CameraActivity target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, when the id is absent under source or the view has
    // another class; the three calls without a class keep a plain View.
    target.mPreviewContainer = Utils.findRequiredViewAsType(source, R.id.activity_camera_picker_preview_container, "field 'mPreviewContainer'", FrameLayout.class);
    target.mPointerRing = Utils.findRequiredView(source, R.id.activity_camera_picker_pointer_ring, "field 'mPointerRing'");
    target.mPickedColorPreview = Utils.findRequiredView(source, R.id.activity_camera_picker_color_preview, "field 'mPickedColorPreview'");
    target.mPickedColorPreviewAnimated = Utils.findRequiredView(source, R.id.activity_camera_picker_animated_preview, "field 'mPickedColorPreviewAnimated'");
    target.blue = Utils.findRequiredViewAsType(source, R.id.camera_blue, "field 'blue'", TextView.class);
    target.red = Utils.findRequiredViewAsType(source, R.id.camera_red, "field 'red'", TextView.class);
    target.green = Utils.findRequiredViewAsType(source, R.id.camera_green, "field 'green'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.pallete_toolbar, "field 'toolbar'", Toolbar.class);
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.toolbar_tv_title, "field 'tv_title'", TextView.class);
  }

  @Override
  public void unbind() {
    CameraActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a second unbind fails the null check above.
    this.target = null;

    // Drops the activity's references to the views, so they stay unusable after unbind.
    target.mPreviewContainer = null;
    target.mPointerRing = null;
    target.mPickedColorPreview = null;
    target.mPickedColorPreviewAnimated = null;
    target.blue = null;
    target.red = null;
    target.green = null;
    target.toolbar = null;
    target.tv_title = null;
  }
}
