/*
 * Declares how a wheel gets its item views: an item count, a view for each index or an empty slot,
 * and registration of data-change observers.
 */
package com.beldeza.smartshine.views.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

    int getItemsCount();

    View getItem(final int index, final View convertView, final ViewGroup parent);

    View getEmptyItem(final View convertView, final ViewGroup parent);

    void registerDataSetObserver(final DataSetObserver observer);

    void unregisterDataSetObserver(final DataSetObserver observer);

}
