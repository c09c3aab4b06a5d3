/*
 * Caches each row's height by adapter position as rows come into view. It then sums the cached
 * heights above the first visible row and adds how far that row has slid off the top.
 * updateListScroll has to run on each scroll so the cache fills; rows never seen count as 0.
 */
package com.cynodor.network;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView knows only its visible rows, so this remembers the height of each row it has seen
 * and from those works out how far the list has scrolled, in pixels.
 */
public class ScrollPositionTracker {
    private final SparseIntArray rowHeights = new SparseIntArray();

    public ScrollPositionTracker(Context context) {
    }

    /** Pixels scrolled: the known rows above firstVisibleItem plus the hidden part of the first visible one. */
    public int getScrollY(int firstVisibleItem, ListView listView) {
        View first = listView.getChildAt(0);
        if (first == null) {
            return 0;
        }
        // getTop() is zero or negative while the row is partly hidden, so subtracting it adds the
        // hidden part; e.g. two 100 px rows above and top at -30 give 230.
        return computeListOffset(firstVisibleItem - 1, listView) - first.getTop();
    }

    /** Pixel offset of the bottom of row position: the known heights of rows 0 to position. */
    public int computeListOffset(int position, ListView listView) {
        int offset = 0;
        for (int i = 0; i <= position; i++) {
            // SparseIntArray.get returns 0 for positions not yet recorded.
            offset += rowHeights.get(i);
        }
        return offset;
    }

    /** Records the heights of the visible rows, then returns getScrollY. */
    public int updateListScroll(int firstVisibleItem, ListView listView) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            rowHeights.put(firstVisibleItem + i, listView.getChildAt(i).getHeight());
        }
        return getScrollY(firstVisibleItem, listView);
    }
}
