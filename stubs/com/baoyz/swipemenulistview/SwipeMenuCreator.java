// Stand-in for com.baoyz.swipemenulistview.SwipeMenuCreator (library com.baoyz.swipemenulistview,
// not served here): only what HomeActivity calls.
package com.baoyz.swipemenulistview;

/**
 * Fills the menu of one row each time the row's menu opens.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
