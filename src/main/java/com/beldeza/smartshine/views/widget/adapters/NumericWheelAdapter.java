/*
 * Turns the whole numbers from minValue to maxValue into wheel items. getItemsCount gives the size
 * of the range, getItemText maps an index to minValue + index and formats it, and getItem and
 * getEmptyItem put that text into a TextView that getTextView either reuses or builds. The
 * observer methods only add observers to the DataSetObservable or remove them from it.
 */
package com.beldeza.smartshine.views.widget.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldeza.smartshine.R;

/**
 * Wheel adapter for the whole numbers min..max, each shown as a text item. The format (for
 * example "%02d") is applied with String.format; without one the plain number is shown.
 */
public class NumericWheelAdapter implements WheelViewAdapter
{
    /**
     * Passed to setTextSize as scaled pixels, so it follows the user's font-size setting.
     */
    private static final int TEXT_SIZE_SP = 24;
    /**
     * Given in dp and turned into pixels in getTextView using the screen density.
     */
    private static final int PADDING_DP = 6;

    private final Context context;
    private final int minValue;
    private final int maxValue;
    private final String format;
    private final DataSetObservable observable = new DataSetObservable();

    public NumericWheelAdapter(Context context, int minValue, int maxValue)
    {
        this(context, minValue, maxValue, null);
    }

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format)
    {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public int getItemsCount()
    {
        // The range includes both ends, so min 0 and max 59 gives 60 items. If maxValue is below
        // minValue the count is zero or negative, and getItemText then returns null for every
        // index.
        return maxValue - minValue + 1;
    }

    /**
     * The text of item 'index', or null outside 0..getItemsCount()-1.
     */
    public CharSequence getItemText(int index)
    {
        if (index < 0 || index >= getItemsCount())
            return null;
        // Index 5 with minValue 1 gives the value 6, which the format "%02d" shows as "06".
        int value = minValue + index;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent)
    {
        TextView textView = getTextView(convertView);
        // An index outside the range passes the null from getItemText to setText.
        textView.setText(getItemText(index));
        return textView;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent)
    {
        TextView textView = getTextView(convertView);
        textView.setText("");
        return textView;
    }

    /**
     * Reuses convertView when it is a TextView, otherwise makes a centred one.
     */
    private TextView getTextView(View convertView)
    {
        // A reused view keeps the styling it got when it was built, so only its text has to be
        // set.
        if (convertView instanceof TextView)
            return (TextView) convertView;

        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        textView.setTextColor(context.getResources().getColor(R.color.color_wheel_text));
        // Truncates after scaling: density 2.0 gives 12 px, and density 1.5 gives 9 px.
        int padding = (int) (PADDING_DP * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        // Keeps every item one line tall, so all rows of the wheel are the same height.
        textView.setLines(1);
        return textView;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        observable.unregisterObserver(observer);
    }
}
