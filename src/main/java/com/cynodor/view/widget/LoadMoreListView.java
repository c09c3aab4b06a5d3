/*
 * List with a load-more footer whose paging rules live in a shared LoadMorePaging; the list acts
 * as both its scroll listener and its state listener. Each setter or paging event changes the
 * paging flags and then calls onPagingStateChanged, which redraws the footer from them as hidden,
 * no more, failed or loading. The caller answers each onLoadMore with setNoMoreData when the page
 * arrives, or with loadMoreFailed when it fails. After a failure, a tap on the footer asks for the
 * page again.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynodor.R;

/**
 * A list that asks for its next page when its end shows. Its footer reads loading, failed (a tap
 * retries) or no more data.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener,
        LoadMorePaging.StateListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /** top is negative while a refresh frame pulls the list down, else equal to scrollY. */
    public interface ScrollListener {
        void onScroll(int top, int scrollY);
    }

    /**
     * Gets the same two values as ScrollListener, in the other order.
     */
    public interface ScrollAlphaListener {
        void onScrollAlpha(int scrollY, int top);
    }

    /** show is true once the first row (the list header) has scrolled out. */
    public interface TabListener {
        void onTabShow(boolean show);
    }

    private final LoadMorePaging paging;
    private View footerContent;
    private TextView footerText;
    private ProgressBar footerProgress;

    public LoadMoreListView(Context context) {
        this(context, null);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paging = new LoadMorePaging(this, this);
        View footer = LayoutInflater.from(context).inflate(R.layout.load_more_footer, this, false);
        footerContent = footer.findViewById(R.id.load_more_footer_content);
        footerText = (TextView) footer.findViewById(R.id.load_more_footer_text);
        footerProgress = (ProgressBar) footer.findViewById(R.id.load_more_footer_progress);
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // a failed page is asked for again
                if (paging.failed && paging.loadMoreListener != null) {
                    // requestPage sets loading and redraws the footer as loading before it calls
                    // the listener.
                    paging.requestPage();
                }
            }
        });
        // With isSelectable false, the footer takes no part in item selection or item clicks; its
        // own click listener handles taps.
        addFooterView(footer, null, false);
        setOnScrollListener(this);
        // Sets the footer's first look. With no adapter yet, hasItems is false, so the footer
        // starts hidden.
        onPagingStateChanged();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        paging.watchAdapter(adapter);
        // watchAdapter has cleared loading and failed, so the footer is redrawn for the new
        // adapter.
        onPagingStateChanged();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        paging.loadMoreListener = listener;
    }

    public void setScrolltopListener(ScrollListener listener) {
        paging.scrollListener = listener;
    }

    public void setScrollAphaListener(ScrollAlphaListener listener) {
        paging.scrollAlphaListener = listener;
    }

    public void setTabListener(TabListener listener) {
        paging.tabListener = listener;
    }

    /** The first row shown when scrolling last stopped. */
    public int getmSelectionPosition() {
        return paging.selectionPosition;
    }

    public void setmSelectionPosition(int position) {
        paging.selectionPosition = position;
    }

    /** A page arrived: true ends paging with a "no more" footer, false opens it again. */
    public void setNoMoreData(boolean noMore) {
        paging.noMoreData = noMore;
        paging.loading = false;
        paging.failed = false;
        paging.enabled = true;
        onPagingStateChanged();
    }

    /** false holds paging (and hides the footer) until the next setNoMoreData. */
    public void setLoadMoreEnabled(boolean enabled) {
        paging.enabled = enabled;
        onPagingStateChanged();
    }

    /** Hides the footer and stops paging, for an empty list or one that fits in a single page. */
    public void setFooterHidden(boolean hidden) {
        paging.footerHidden = hidden;
        onPagingStateChanged();
    }

    /** The page request failed: the footer offers a retry. */
    public void loadMoreFailed() {
        paging.loading = false;
        paging.failed = true;
        onPagingStateChanged();
    }

    @Override
    public void onPagingStateChanged() {
        // Returns while the footer views are still null.
        if (footerContent == null) {
            return;
        }
        // Only the footer's content hides; the footer row itself stays in the list. Example: with
        // paging enabled but an empty adapter, the content is hidden.
        boolean hidden = paging.footerHidden || !paging.enabled || !paging.hasItems();
        footerContent.setVisibility(hidden ? GONE : VISIBLE);
        // When more than one flag is set, noMoreData wins over failed, and failed wins over
        // loading.
        if (paging.noMoreData) {
            footerProgress.setVisibility(GONE);
            footerText.setText(R.string.load_more_no_more);
        } else if (paging.failed) {
            footerProgress.setVisibility(GONE);
            footerText.setText(R.string.load_more_failed);
        } else {
            footerProgress.setVisibility(VISIBLE);
            footerText.setText(R.string.load_more_loading);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops, the paging records the first visible row and checks for a next
        // page.
        paging.onScrollStateChanged(scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        paging.onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
