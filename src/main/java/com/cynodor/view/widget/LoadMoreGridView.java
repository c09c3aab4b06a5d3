/*
 * Grid that hands all paging state and scroll reporting to a LoadMorePaging and acts as its own
 * scroll listener, forwarding each event to it. The setters write the paging fields directly.
 * Because a grid has no footer, onPagingStateChanged does nothing and state changes are not drawn.
 * The caller calls setNoMoreData when a page arrives and loadMoreFailed when it fails.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * The grid form of LoadMoreListView: asks for its next page when its last row shows. A grid has no
 * footer, so a failed page is asked for again when the user scrolls to the end again.
 */
public class LoadMoreGridView extends GridView implements AbsListView.OnScrollListener,
        LoadMorePaging.StateListener {
    private final LoadMorePaging paging;

    public LoadMoreGridView(Context context) {
        this(context, null);
    }

    public LoadMoreGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passes itself both as the view whose positions are read and as the listener for state
        // changes.
        paging = new LoadMorePaging(this, this);
        setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Lets a data change in the new adapter end a running request.
        paging.watchAdapter(adapter);
    }

    public void setOnLoadMoreListener(LoadMoreListView.OnLoadMoreListener listener) {
        paging.loadMoreListener = listener;
    }

    public void setScrolltopListener(LoadMoreListView.ScrollListener listener) {
        paging.scrollListener = listener;
    }

    public int getmSelectionPosition() {
        return paging.selectionPosition;
    }

    public void setmSelectionPosition(int position) {
        paging.selectionPosition = position;
    }

    /**
     * failed is not cleared here. It is cleared by the next touch scroll or by a data change in
     * the adapter.
     */
    public void setNoMoreData(boolean noMore) {
        paging.noMoreData = noMore;
        paging.loading = false;
        paging.enabled = true;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        paging.enabled = enabled;
    }

    public void loadMoreFailed() {
        paging.loading = false;
        paging.failed = true;
    }

    @Override
    public void onPagingStateChanged() {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            // no footer to offer a retry: a new scroll retries a failed page
            paging.failed = false;
        }
        paging.onScrollStateChanged(scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // After a touch scroll has cleared failed, reaching the end here lets checkLoadMore ask
        // for the page again.
        paging.onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
