/*
 * Connects TimersFragment's view fields to the views of its inflated layout and releases them
 * again. The constructor assigns each field by looking up its id under the source view as the
 * expected type, and the quoted field name goes into the exception raised when a required view is
 * absent or of another type; unbind clears them.
 */
package com.beldeza.smartshine.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.beldeza.smartshine.R;
import com.beldeza.smartshine.views.widget.WheelView;

public class TimersFragment_ViewBinding implements Unbinder {
    /**
     * The fragment whose fields are bound; it becomes null in unbind, which is how a repeated call
     * is detected.
     */
    private TimersFragment target;

    /**
     * Must run after the layout is inflated, since each id is looked up under source.
     */
    public TimersFragment_ViewBinding(TimersFragment target, View source) {
        this.target = target;

        target.wheelHours = Utils.findRequiredViewAsType(source, R.id.fragment_timers_wheel_view_hours, "field 'wheelHours'", WheelView.class);
        target.wheelMinutes = Utils.findRequiredViewAsType(source, R.id.fragment_timers_wheel_view_minutes, "field 'wheelMinutes'", WheelView.class);
        target.layoutTimers = Utils.findRequiredViewAsType(source, R.id.fragment_timers_layout_timer, "field 'layoutTimers'", LinearLayout.class);
        target.relativeTimer1 = Utils.findRequiredViewAsType(source, R.id.fragment_timers_relative_timer_1, "field 'relativeTimer1'", RelativeLayout.class);
        target.relativeTimer2 = Utils.findRequiredViewAsType(source, R.id.fragment_timers_relative_timer_2, "field 'relativeTimer2'", RelativeLayout.class);
        target.tvOnTimerDetails = Utils.findRequiredViewAsType(source, R.id.fragment_timers_tv_mode_1, "field 'tvOnTimerDetails'", TextView.class);
        target.tvOffTimerDetails = Utils.findRequiredViewAsType(source, R.id.fragment_timers_tv_mode_2, "field 'tvOffTimerDetails'", TextView.class);
        target.ivCloseTimer = Utils.findRequiredViewAsType(source, R.id.fragment_timers_iv_cancel, "field 'ivCloseTimer'", ImageView.class);
        target.ivDone = Utils.findRequiredViewAsType(source, R.id.fragment_timers_iv_ok, "field 'ivDone'", ImageView.class);
        target.ivRight = Utils.findRequiredViewAsType(source, R.id.fragment_timers_iv_right, "field 'ivRight'", ImageView.class);
        target.ivLeft = Utils.findRequiredViewAsType(source, R.id.fragment_timers_iv_left, "field 'ivLeft'", ImageView.class);
        target.tvMode = Utils.findRequiredViewAsType(source, R.id.fragment_timers_tv_mode_name, "field 'tvMode'", TextView.class);
        target.btnSecond = Utils.findRequiredViewAsType(source, R.id.fragment_timers_btn_seconds, "field 'btnSecond'", Button.class);
        target.btnMinutes = Utils.findRequiredViewAsType(source, R.id.fragment_timers_btn_minutes, "field 'btnMinutes'", Button.class);
        target.btn10Minutes = Utils.findRequiredViewAsType(source, R.id.fragment_timers_btn_minutes10, "field 'btn10Minutes'", Button.class);
        target.switchTimerOn = Utils.findRequiredViewAsType(source, R.id.fragment_timers_switch_1, "field 'switchTimerOn'", Switch.class);
        target.switchTimerOff = Utils.findRequiredViewAsType(source, R.id.fragment_timers_switch_2, "field 'switchTimerOff'", Switch.class);
    }

    @Override
    public void unbind() {
        TimersFragment target = this.target;
        // target is cleared before the fields, so a second unbind throws instead of running twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields stops the fragment from holding on to the released view tree; after
        // this every bound field reads null.
        target.wheelHours = null;
        target.wheelMinutes = null;
        target.layoutTimers = null;
        target.relativeTimer1 = null;
        target.relativeTimer2 = null;
        target.tvOnTimerDetails = null;
        target.tvOffTimerDetails = null;
        target.ivCloseTimer = null;
        target.ivDone = null;
        target.ivRight = null;
        target.ivLeft = null;
        target.tvMode = null;
        target.btnSecond = null;
        target.btnMinutes = null;
        target.btn10Minutes = null;
        target.switchTimerOn = null;
        target.switchTimerOff = null;
    }
}
