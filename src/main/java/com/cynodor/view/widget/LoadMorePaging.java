/*
 * Holds the paging flags and scroll listeners for a list or a grid, and turns scroll events into
 * page requests and position reports. onScroll reports the scroll offset and header state to the
 * listeners, and checks for a next page once the last item shows; onScrollStateChanged runs the
 * same check when scrolling stops. A request sets loading, which blocks further requests until the
 * owner clears it through its setters or the watched adapter reports a data change. Every change
 * the owner must show goes out through StateListener.
 */
package com.cynodor.view.widget;

import android.database.DataSetObserver;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Paging state and scroll reports shared by the load-more list and grid: asks its listener for the
 * next page once when the end shows, until the adapter's data changes, a failure is retried, or
 * there is no more data.
 */
class LoadMorePaging {
    interface StateListener {
        void onPagingStateChanged();
    }

    private final AbsListView view;
    private final StateListener stateListener;
    /**
     * Height of each row seen so far, keyed by adapter position, so that rows scrolled out of view
     * can still be summed.
     */
    private final SparseIntArray itemHeights = new SparseIntArray();
    LoadMoreListView.OnLoadMoreListener loadMoreListener;
    LoadMoreListView.ScrollListener scrollListener;
    LoadMoreListView.ScrollAlphaListener scrollAlphaListener;
    LoadMoreListView.TabListener tabListener;
    boolean loading;
    boolean failed;
    boolean noMoreData;
    boolean footerHidden;
    boolean enabled = true;
    int selectionPosition;
    private ListAdapter adapter;

    // a new page (or a refresh) in the adapter ends the running request
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            loading = false;
            failed = false;
            stateListener.onPagingStateChanged();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    LoadMorePaging(AbsListView view, StateListener stateListener) {
        this.view = view;
        this.stateListener = stateListener;
    }

    /**
     * Moves the observer from the old adapter to the new one, so only the current adapter's
     * changes end a request; null just unregisters.
     */
    void watchAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        loading = false;
        failed = false;
    }

    boolean hasItems() {
        return adapter != null && adapter.getCount() > 0;
    }

    /** Asks for the next page if the end of the list shows and paging is open. */
    void checkLoadMore() {
        // Each condition blocks a request: a request already running, a failure not yet retried,
        // the end of data, a hidden footer, disabled paging, an empty adapter, or a view with no
        // laid-out children.
        if (loadMoreListener == null || loading || failed || noMoreData || footerHidden || !enabled
                || !hasItems() || view.getChildCount() == 0) {
            return;
        }
        // For a list, getCount includes the footer row, so the footer itself must be visible.
        // Example: 20 items plus the footer give a count of 21, so position 20 must show.
        if (view.getLastVisiblePosition() >= view.getCount() - 1) {
            requestPage();
        }
    }

    void requestPage() {
        // Set before the listener runs, so a scroll event during onLoadMore does not ask again.
        loading = true;
        failed = false;
        stateListener.onPagingStateChanged();
        loadMoreListener.onLoadMore();
    }

    void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int scrollY = computeScrollY(firstVisibleItem);
        if (scrollListener != null) {
            // while a pull-to-refresh frame pulls the list down, top is how far, as a negative
            int top = view.getTop() > 0 ? -view.getTop() : scrollY;
            scrollListener.onScroll(top, scrollY);
        }
        if (scrollAlphaListener != null) {
            scrollAlphaListener.onScrollAlpha(scrollY, view.getTop() > 0 ? -view.getTop() : scrollY);
        }
        if (tabListener != null) {
            tabListener.onTabShow(firstVisibleItem > 0);
        }
        // Example: first 15 with 6 visible of 21 total reaches the end, since 15 + 6 >= 21.
        if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            checkLoadMore();
        }
    }

    void onScrollStateChanged(int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Read back through the owners' getmSelectionPosition.
            selectionPosition = view.getFirstVisiblePosition();
            checkLoadMore();
        }
    }

    /** Pixels scrolled from the top, from the heights of the rows seen so far. */
    private int computeScrollY(int first) {
        View firstChild = view.getChildAt(0);
        if (firstChild == null) {
            return 0;
        }
        int columns = 1;
        int gap = 0;
        if (view instanceof GridView) {
            // In a grid one row holds several positions, so only the first position of each row is
            // summed. The floor of 1 keeps the loop stepping when the column count is zero or
            // negative.
            columns = Math.max(1, ((GridView) view).getNumColumns());
            gap = ((GridView) view).getVerticalSpacing();
        } else if (view instanceof ListView) {
            gap = ((ListView) view).getDividerHeight();
        }
        for (int i = 0; i < view.getChildCount(); i++) {
            // Positions recorded here stay known after they scroll out; a position never seen
            // counts as height 0.
            itemHeights.put(first + i, view.getChildAt(i).getHeight());
        }
        // Starts with the part of the first visible row that lies above the top padding.
        int y = view.getPaddingTop() - firstChild.getTop();
        // Example: list rows of 100 px with 1 px dividers and first 3 give 3 x 101 = 303, plus the
        // hidden part of the first visible row.
        for (int p = 0; p < first; p += columns) {
            y += itemHeights.get(p) + gap;
        }
        return y;
    }
}
