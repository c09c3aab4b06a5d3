/*
 * Callback that adds SwipeMenuItems to each new row's empty menu.
 */
package com.cynodor.swipemenulistviews;

/**
 * Fills the menu that a row of a SwipeMenuListView reveals when swiped left.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
