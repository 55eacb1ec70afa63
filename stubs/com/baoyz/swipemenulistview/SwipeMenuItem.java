// Stand-in for com.baoyz.swipemenulistview.SwipeMenuItem (library com.baoyz.swipemenulistview,
// not served here): only the title, which is all HomeActivity sets.
package com.baoyz.swipemenulistview;

import android.content.Context;

/**
 * One entry of a row's menu.
 */
public class SwipeMenuItem {

    private final Context context;
    private String title;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitle(int resId) {
        setTitle(context.getString(resId));
    }

    public String getTitle() {
        return title;
    }
}
