/*
 * Looks up the four views of ColorsFragment by id in the inflated layout, assigns them to its
 * package-visible fields, and clears them again in unbind.
 */
package com.beldeza.smartshine.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beldeza.smartshine.R;
import com.beldeza.smartshine.util.colorpickerv2.ColorPickerV2;
import com.beldeza.smartshine.views.toggleswitch.ToggleSwitch;

public class ColorsFragment_ViewBinding implements Unbinder {
  private ColorsFragment target;

  public ColorsFragment_ViewBinding(ColorsFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is missing or the view has another type, naming the
    // field in the message.
    target.iv_camera = Utils.findRequiredViewAsType(source, R.id.fragments_colors_camera, "field 'iv_camera'", ImageView.class);
    target.colorWheel = Utils.findRequiredViewAsType(source, R.id.color_wheel, "field 'colorWheel'", ColorPickerV2.class);
    target.brightness = Utils.findRequiredViewAsType(source, R.id.color_brightness, "field 'brightness'", SeekBar.class);
    target.wheel_switch = Utils.findRequiredViewAsType(source, R.id.wheel_switch, "field 'wheel_switch'", ToggleSwitch.class);
  }

  @Override
  public void unbind() {
    ColorsFragment target = this.target;
    // Clearing target first makes a second unbind throw rather than run twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iv_camera = null;
    target.colorWheel = null;
    target.brightness = null;
    target.wheel_switch = null;
  }
}
