package com.beldeza.smartshine.views.toggleswitch;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

/**
 * A toggle switch with exactly one toggle checked, the first one to begin with. Tapping another
 * toggle checks it, unchecks the rest and tells the listener; tapping the checked one does nothing.
 */
public class ToggleSwitch extends BaseToggleSwitch {

    private static final String TAG = "ToggleSwitch";

    private int checkedPosition = 0;

    public ToggleSwitch(Context context) {
        super(context);
    }

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCheckedTogglePosition() {
        return checkedPosition;
    }

    @Override
    protected void onToggleClicked(int position) {
        if (position == checkedPosition) {
            return;
        }
        Log.i(TAG, "checked: " + position);
        drawToggle(checkedPosition, false);
        checkedPosition = position;
        drawToggle(position, true);
        notifyChange(position, true);
    }

    /**
     * New labels keep the checked position when it still exists, else the first toggle.
     */
    @Override
    protected void onTogglesCreated() {
        if (getToggleCount() == 0) {
            return;
        }
        if (checkedPosition >= getToggleCount()) {
            checkedPosition = 0;
        }
        drawToggle(checkedPosition, true);
    }
}
