// Stand-in for com.baoyz.swipemenulistview.SwipeMenuListView (library com.baoyz.swipemenulistview,
// not served here). The library slides a row aside to show its menu; this stand-in shows the same
// items in a PopupMenu at the row when the row is swiped from right to left or when
// smoothOpenMenu is called. Only the members HomeActivity calls are here.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.util.List;

public class SwipeMenuListView extends ListView {

    private static final String TAG = "SwipeMenuListView";

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private PopupMenu openMenu;
    private GestureDetector gestureDetector;

    public SwipeMenuListView(Context context) {
        super(context);
        init(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A mostly horizontal fling to the left opens the menu of the row it started on.
                if (e1 != null && e1.getX() - e2.getX() > 0 && Math.abs(velocityX) > Math.abs(velocityY)) {
                    int position = pointToPosition((int) e1.getX(), (int) e1.getY());
                    if (position != INVALID_POSITION) {
                        smoothOpenMenu(position);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    /**
     * Builds the row's menu through the creator and shows it at the row. Does nothing without a
     * creator, for a row that is not on screen, or when the creator adds no item.
     */
    public void smoothOpenMenu(final int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (menuCreator == null || row == null) {
            Log.i(TAG, "smoothOpenMenu: nothing to open at " + position);
            return;
        }
        final SwipeMenu menu = new SwipeMenu(getContext());
        menuCreator.create(menu);
        List<SwipeMenuItem> items = menu.getMenuItems();
        if (items.isEmpty()) {
            return;
        }
        smoothCloseMenu();
        openMenu = new PopupMenu(getContext(), row);
        for (int i = 0; i < items.size(); i++) {
            // The menu item id is the item's index, which is what the listener receives.
            openMenu.getMenu().add(Menu.NONE, i, i, items.get(i).getTitle());
        }
        openMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openMenu = null;
                return onMenuItemClickListener != null
                        && onMenuItemClickListener.onMenuItemClick(position, menu, item.getItemId());
            }
        });
        openMenu.show();
    }

    private void smoothCloseMenu() {
        if (openMenu != null) {
            openMenu.dismiss();
            openMenu = null;
        }
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }
}
