// Stand-in for com.baoyz.swipemenulistview.SwipeMenu (library com.baoyz.swipemenulistview, not
// served here): only what HomeActivity and SwipeMenuListView call.
package com.baoyz.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one row's menu, in the order they were added; an item's index is its position here.
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> menuItems = new ArrayList<>();

    /**
     * The library keeps the context for its views; this stand-in has none to build.
     */
    public SwipeMenu(Context context) {
    }

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}
