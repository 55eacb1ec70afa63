package com.beldeza.smartshine.views.toggleswitch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.beldeza.smartshine.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of labelled toggles of equal width. It draws each toggle checked or not and passes taps
 * to the subclass, which decides what a tap checks.
 */
public abstract class BaseToggleSwitch extends LinearLayout {

    private final List<TextView> toggles = new ArrayList<>();
    private OnToggleSwitchChangeListener onToggleSwitchChangeListener;

    public BaseToggleSwitch(Context context) {
        this(context, null);
    }

    public BaseToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Replaces the toggles with one per label, in order. None is drawn checked here; the subclass
     * restores its own state through onTogglesCreated.
     */
    public void setLabels(ArrayList<String> labels) {
        removeAllViews();
        toggles.clear();
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < labels.size(); i++) {
            final int position = i;
            TextView toggle = new TextView(getContext());
            toggle.setText(labels.get(i));
            toggle.setGravity(Gravity.CENTER);
            toggle.setPadding(padding, padding, padding, padding);
            toggle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onToggleClicked(position);
                }
            });
            addView(toggle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            toggles.add(toggle);
            drawToggle(i, false);
        }
        onTogglesCreated();
    }

    public void setOnToggleSwitchChangeListener(OnToggleSwitchChangeListener listener) {
        onToggleSwitchChangeListener = listener;
    }

    protected int getToggleCount() {
        return toggles.size();
    }

    /**
     * Checked toggles get the accent background and light text; the others the plain ones.
     */
    protected void drawToggle(int position, boolean checked) {
        TextView toggle = toggles.get(position);
        Context context = getContext();
        toggle.setSelected(checked);
        toggle.setBackgroundColor(ContextCompat.getColor(context,
                checked ? R.color.toggle_checked_background : R.color.toggle_unchecked_background));
        toggle.setTextColor(ContextCompat.getColor(context,
                checked ? R.color.toggle_checked_text : R.color.toggle_unchecked_text));
    }

    protected void notifyChange(int position, boolean isChecked) {
        if (onToggleSwitchChangeListener != null) {
            onToggleSwitchChangeListener.onToggleSwitchChangeListener(position, isChecked);
        }
    }

    protected abstract void onToggleClicked(int position);

    protected abstract void onTogglesCreated();

    public interface OnToggleSwitchChangeListener {
        void onToggleSwitchChangeListener(int position, boolean isChecked);
    }
}
