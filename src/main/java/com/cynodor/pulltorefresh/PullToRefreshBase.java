/*
 * Stacks a TextView header above a view built by the subclass in a vertical LinearLayout, and
 * onMeasure pushes the header above the top edge with a negative margin. onInterceptTouchEvent
 * takes a gesture only when the move is mainly downward and isReadyForPull says the view is at its
 * top. onTouchEvent then scrolls the whole layout down by half the finger's travel. Letting go at
 * or past the header's height calls setRefreshing, which keeps the header open and notifies the
 * listener until onRefreshComplete scrolls back to 0.
 */
package com.cynodor.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;

/**
 * A scrolling view under a header that a downward pull at its top reveals. Letting go past the
 * header's height, or setRefreshing, tells the OnRefreshListener; onRefreshComplete closes it.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        PULL_FROM_START
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final TextView header;
    private final T refreshableView;
    /**
     * Downward travel in pixels that a move must exceed before it counts as a pull, so taps still
     * reach the child.
     */
    private final int touchSlop;
    private OnRefreshListener<T> onRefreshListener;
    private Mode mode = Mode.PULL_FROM_START;
    /**
     * Set from setRefreshing until onRefreshComplete; both touch handlers let every event through
     * while it is set.
     */
    private boolean refreshing;
    /**
     * Once a move qualifies, this stays true for the rest of the gesture so later events keep
     * coming here.
     */
    private boolean pulling;
    private float downX, downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        int padding = (int) (15 * getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, padding, 0, padding);
        header.setText(R.string.ptr_pull_down);
        // Uses super.addView because this class's addView redirects children into the refreshable
        // view.
        super.addView(header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refreshableView = createRefreshableView(context, attrs);
        // Height 0 with weight 1 gives the refreshable view all the height the header leaves.
        super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its top, so a downward move pulls. */
    protected abstract boolean isReadyForPull();

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    /** Only pulls from the top exist. */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** Whether the refreshable view shows its over-scroll glow at its ends. */
    public void setPullToRefreshOverScrollEnabled(boolean enabled) {
        refreshableView.setOverScrollMode(enabled ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }

    /** Opens the header and tells the listener, as a completed pull does. */
    public void setRefreshing() {
        refreshing = true;
        header.setText(R.string.ptr_refreshing);
        // A negative scroll moves the content down by the header's height and brings the header
        // into view; before the first layout that height is 0.
        scrollTo(0, -header.getHeight());
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setText(R.string.ptr_pull_down);
        scrollTo(0, 0);
    }

    /** Views written inside this one in a layout go into the refreshable view. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children declared inside this view in XML arrive after the constructor, when
        // refreshableView is already set.
        if (refreshableView instanceof ViewGroup) {
            ((ViewGroup) refreshableView).addView(child, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the header sits above the top edge until pulled into sight
        measureChild(header, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        ((LayoutParams) header.getLayoutParams()).topMargin = -header.getMeasuredHeight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mode != Mode.PULL_FROM_START || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // For example, with a slop of 8, moving 20 px down and 5 px sideways while the
                // view is at its top qualifies; 20 down and 25 sideways doesn't.
                if (dy > touchSlop && dy > Math.abs(ev.getX() - downX) && isReadyForPull()) {
                    pulling = true;
                }
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Taking the down event only when at the top keeps the rest of the gesture here
                // when no child used it.
                return isReadyForPull();
            case MotionEvent.ACTION_MOVE:
                // Only half the finger's travel is applied, so opening the header fully takes a
                // drag of twice its height; upward travel clamps to 0.
                int pull = Math.max(0, (int) ((ev.getY() - downY) / 2));
                scrollTo(0, -pull);
                header.setText(pull >= header.getHeight() ? R.string.ptr_release : R.string.ptr_pull_down);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                // A pull shorter than the header, or a header not yet measured, springs back to 0
                // instead of refreshing.
                if (-getScrollY() >= header.getHeight() && header.getHeight() > 0) {
                    setRefreshing();
                } else {
                    scrollTo(0, 0);
                }
                return true;
        }
        return false;
    }
}
