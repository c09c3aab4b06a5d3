/*
 * Lays out a header above one content view and moves both down together as the finger pulls,
 * tracking the shift in currentPos. dispatchTouchEvent decides for each gesture whether the
 * content scrolls or the header moves; movePos applies every shift and drives the status from INIT
 * to PREPARE, LOADING, COMPLETE and back to INIT. Animated moves go through ScrollChecker, which
 * calls movePos each frame and onScrollFinish at the end. The header view, the CustomPtrHeader to
 * notify and the PtrHandler are set separately, and touches pass straight through until both a
 * header and a content view exist.
 */
package com.cynodor.cube;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A frame holding one content view under a header that a downward pull reveals. A pull that the
 * handler allows and that passes the refresh line starts a refresh; refreshComplete closes the header.
 */
public class PtrFrameLayout extends ViewGroup {
    /**
     * INIT is idle, PREPARE means the header moved without loading, LOADING is a running refresh,
     * COMPLETE is a finished refresh whose header is closing; the frame returns to INIT once the
     * header is back at 0.
     */
    private static final byte STATUS_INIT = 1;
    private static final byte STATUS_PREPARE = 2;
    private static final byte STATUS_LOADING = 3;
    private static final byte STATUS_COMPLETE = 4;
    // a pull moves the header by the finger's distance divided by this
    private static final float RESISTANCE = 1.7f;
    // the pull must pass the header's height times this to refresh on release
    private static final float RATIO_TO_REFRESH = 1.2f;
    /**
     * Duration in ms of the animations that snap the header open to its height or shut after a
     * pull.
     */
    private static final int DURATION_TO_BACK = 200;

    private View header;
    private View content;
    private CustomPtrHeader uiHandler;
    private PtrHandler ptrHandler;
    private byte status = STATUS_INIT;
    /**
     * Downward shift of header and content in pixels; movePos never lets it drop below 0, and 0
     * means closed.
     */
    private int currentPos;
    /**
     * Measured header height plus its vertical margins, updated on every measure; it is the open
     * position while loading and the base of the refresh line.
     */
    private int headerHeight;
    /**
     * When true the header stays open at its height while loading; when false onRelease closes it
     * even during the refresh.
     */
    private boolean keepHeaderWhenRefresh = true;
    private boolean pullToRefresh;
    private boolean disableWhenHorizontalMove;
    private int loadingMinTime = 500;
    private int durationToCloseHeader = 1000;
    /**
     * Uptime in ms when the current refresh began, used by refreshComplete to honour
     * loadingMinTime.
     */
    private long loadingStartTime;
    /**
     * Set by autoRefresh(false): the refresh starts only when the opening scroll ends, and until
     * then movePos must not reset the status.
     */
    private boolean autoRefreshPending;

    private final int touchSlop;
    private final ScrollChecker scrollChecker;
    /**
     * downX and downY mark where the gesture began; lastY is the y already turned into header
     * movement, so the remainder of one move carries into the next event.
     */
    private float downX, downY, lastY;
    /**
     * True once this gesture has taken over to move the header; from then on the content only gets
     * the cancel sent on take-over.
     */
    private boolean movingHeader;
    private boolean horizontalMove;
    /**
     * Finger is down; completion and pullToRefresh both depend on this to leave or move the
     * header.
     */
    private boolean pressed;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scrollChecker = new ScrollChecker(context);
    }

    public void setPtrHandler(PtrHandler handler) {
        ptrHandler = handler;
    }

    /** The header shown above the content while pulling and refreshing. */
    public void setHeaderView(View view) {
        // Only one header is kept as a child; an earlier one is removed so getContent cannot take
        // it for the content.
        if (header != null) {
            removeView(header);
        }
        // Without params, addView would give the header the frame's MATCH_PARENT default on both
        // sides; the inner LayoutParams is also the MarginLayoutParams that onMeasure and onLayout
        // cast to.
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        header = view;
        addView(view);
    }

    /** The header that follows this frame's pull and refresh states. */
    public void addPtrUIHandler(CustomPtrHeader handler) {
        // Only one handler is kept; a later call replaces the earlier one.
        uiHandler = handler;
    }

    public void setKeepHeaderWhenRefresh(boolean keep) {
        keepHeaderWhenRefresh = keep;
    }

    /** Refresh as soon as the pull passes the refresh line, without waiting for the release. */
    public void setPullToRefresh(boolean pullToRefresh) {
        this.pullToRefresh = pullToRefresh;
    }

    /** The shortest time in ms the header shows a refresh, however fast refreshComplete comes. */
    public void setLoadingMinTime(int time) {
        loadingMinTime = time;
    }

    public void setDurationToCloseHeader(int duration) {
        durationToCloseHeader = duration;
    }

    /** A mostly horizontal move goes to the content (pagers, swipe menus) and never pulls. */
    public void disableWhenHorizontalMove(boolean disable) {
        disableWhenHorizontalMove = disable;
    }

    public boolean isRefreshing() {
        return status == STATUS_LOADING;
    }

    /**
     * Opens the header and refreshes as if pulled. atOnce starts the refresh right away; otherwise
     * it starts when the header is open.
     */
    public void autoRefresh(boolean atOnce) {
        // Ignored unless idle, so a pull, refresh or close in progress is never interrupted.
        if (status != STATUS_INIT) {
            return;
        }
        status = STATUS_PREPARE;
        if (uiHandler != null) {
            uiHandler.onUIReset();
        }
        // With atOnce the refresh starts before the header moves; otherwise autoRefreshPending
        // makes onScrollFinish start it once the opening scroll reaches headerHeight.
        if (atOnce) {
            startRefresh();
        } else {
            autoRefreshPending = true;
        }
        // The header opens to headerHeight unless a refresh already started that must not keep it,
        // which aims at 0. If headerHeight is still 0 because nothing was measured, scrollTo finds
        // currentPos already there and runs onScrollFinish at once.
        scrollChecker.scrollTo(keepHeaderWhenRefresh || !atOnce ? headerHeight : 0, DURATION_TO_BACK);
    }

    /** Ends the refresh: the header closes once it has shown for the loading minimum time. */
    public void refreshComplete() {
        if (status != STATUS_LOADING) {
            return;
        }
        // Example: loadingMinTime 500 and a refresh begun 120 ms ago gives a delay of 380 ms;
        // after 600 ms the delay is -100 and completion runs now.
        long delay = loadingMinTime - (SystemClock.uptimeMillis() - loadingStartTime);
        // Drops an earlier pending completion, so repeated calls leave only one posted.
        removeCallbacks(completeRunnable);
        if (delay > 0) {
            postDelayed(completeRunnable, delay);
        } else {
            completeRunnable.run();
        }
    }

    private final Runnable completeRunnable = new Runnable() {
        @Override
        public void run() {
            status = STATUS_COMPLETE;
            if (uiHandler != null) {
                uiHandler.onUIRefreshComplete();
            }
            // A finger still on the screen keeps the header where it is; onRelease later closes it
            // because the status is then COMPLETE.
            if (!pressed) {
                scrollChecker.scrollTo(0, durationToCloseHeader);
            }
        }
    };

    private int offsetToRefresh() {
        // Refresh line: a 100 px header gives 120 px, so the pull must go past the header's own
        // height.
        return (int) (headerHeight * RATIO_TO_REFRESH);
    }

    private void startRefresh() {
        // Clearing the pending flag first keeps onScrollFinish from starting a second refresh.
        autoRefreshPending = false;
        status = STATUS_LOADING;
        loadingStartTime = SystemClock.uptimeMillis();
        if (uiHandler != null) {
            uiHandler.onUIRefreshBegin();
        }
        if (ptrHandler != null) {
            // The screen's load is started after the header already shows the refreshing look.
            ptrHandler.onRefreshBegin(this);
        }
    }

    private View getContent() {
        // The content is the first child that is not the header; a cached view that was removed
        // from this frame is looked up again. Returns null when the frame holds only the header.
        if (content == null || content.getParent() != this) {
            content = null;
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) != header) {
                    content = getChildAt(i);
                    break;
                }
            }
        }
        return content;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Children are measured with their margins so headerHeight below can include the
                // header's margins.
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            }
        }
        if (header != null) {
            MarginLayoutParams lp = (MarginLayoutParams) header.getLayoutParams();
            // Example: a 60 px header with 10 px top and bottom margins gives 80.
            headerHeight = header.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        if (header != null) {
            MarginLayoutParams lp = (MarginLayoutParams) header.getLayoutParams();
            int hl = left + lp.leftMargin;
            // The header sits headerHeight above the content's top, so at currentPos 0 it is just
            // out of view and at currentPos equal to headerHeight it is fully shown.
            int ht = top + lp.topMargin + currentPos - headerHeight;
            header.layout(hl, ht, hl + header.getMeasuredWidth(), ht + header.getMeasuredHeight());
        }
        View c = getContent();
        if (c != null) {
            MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
            int cl = left + lp.leftMargin;
            // Content is pushed down by currentPos, matching the offsets movePos applies between
            // layouts.
            int ct = top + lp.topMargin + currentPos;
            c.layout(cl, ct, cl + c.getMeasuredWidth(), ct + c.getMeasuredHeight());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        View c = getContent();
        // When disabled, or without both content and header, the frame acts as a plain ViewGroup.
        if (!isEnabled() || c == null || header == null) {
            return super.dispatchTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                movingHeader = false;
                horizontalMove = false;
                downX = e.getX();
                downY = lastY = e.getY();
                // A new touch stops any header animation, so the finger takes over from the
                // current position.
                scrollChecker.abort();
                super.dispatchTouchEvent(e);
                // Returning true claims the gesture so the frame keeps receiving its later events,
                // whatever the content answered for the down.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = e.getY() - lastY;
                float dx = Math.abs(e.getX() - downX);
                // A move counts as horizontal once sideways travel passes the touch slop and beats
                // vertical travel; the decision holds for the rest of the gesture.
                if (disableWhenHorizontalMove && !movingHeader && !horizontalMove
                        && dx > touchSlop && dx > Math.abs(e.getY() - downY)) {
                    horizontalMove = true;
                }
                if (horizontalMove) {
                    return super.dispatchTouchEvent(e);
                }
                if (!movingHeader) {
                    // pullDown measures from the down point, not lastY, so the slop covers the
                    // whole gesture; pushing up only counts while the header is open.
                    boolean pullDown = e.getY() - downY > touchSlop;
                    boolean pushUp = currentPos > 0 && downY - e.getY() > touchSlop;
                    // With the header closed, a pull the handler refuses goes to the content, and
                    // so does any pull when no handler is set.
                    if (pullDown && currentPos == 0
                            && (ptrHandler == null || !ptrHandler.checkCanDoRefresh(this, c, header))) {
                        // lastY follows the finger while the content scrolls, so a later take-over
                        // starts here instead of jumping by the distance already scrolled.
                        lastY = e.getY();
                        return super.dispatchTouchEvent(e);
                    }
                    if (!pullDown && !pushUp) {
                        lastY = e.getY();
                        return super.dispatchTouchEvent(e);
                    }
                    movingHeader = true;
                    // The content gets a cancel so it ends its own press or scroll before the
                    // header takes the gesture.
                    sendCancelEvent(e);
                }
                // Example: a 17 px move gives a step of 10 and advances lastY by 17; a 5 px move
                // gives a step of 2 and advances lastY by 3.4, leaving 1.6 px for the next event.
                int step = (int) (dy / RESISTANCE);
                lastY += step * RESISTANCE;
                movePos(step);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                // Release also settles an open header that this gesture never moved, such as after
                // a tap during a refresh.
                if (currentPos > 0 || movingHeader) {
                    onRelease();
                }
                if (movingHeader) {
                    movingHeader = false;
                    return true;
                }
                // A gesture the content handled gets its up or cancel as usual.
                return super.dispatchTouchEvent(e);
            default:
                return super.dispatchTouchEvent(e);
        }
    }

    private void sendCancelEvent(MotionEvent e) {
        // The cancel reuses the move's times and position and is recycled after dispatch, since
        // obtain takes it from a pool.
        MotionEvent cancel = MotionEvent.obtain(e.getDownTime(), e.getEventTime(),
                MotionEvent.ACTION_CANCEL, e.getX(), e.getY(), e.getMetaState());
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    private void onRelease() {
        // A pull released past the refresh line starts the refresh, e.g. at 130 px for a 100 px
        // header whose line is 120.
        if (status == STATUS_PREPARE && currentPos >= offsetToRefresh()) {
            startRefresh();
        }
        // While loading with the header kept, an over-pulled header snaps back to its height; one
        // pulled less than that stays where it is.
        if (status == STATUS_LOADING && keepHeaderWhenRefresh) {
            if (currentPos > headerHeight) {
                scrollChecker.scrollTo(headerHeight, DURATION_TO_BACK);
            }
        } else if (status == STATUS_COMPLETE) {
            scrollChecker.scrollTo(0, durationToCloseHeader);
        } else {
            scrollChecker.scrollTo(0, DURATION_TO_BACK);
        }
    }

    private void movePos(float delta) {
        // Example: at 5 px a delta of -12 gives to 0 and change -5, so a push up stops with the
        // header closed; the delta is truncated toward zero.
        int to = Math.max(0, currentPos + (int) delta);
        int change = to - currentPos;
        if (change == 0) {
            return;
        }
        // The first move away from 0 while idle enters PREPARE and resets the header's text.
        if (status == STATUS_INIT && currentPos == 0 && to > 0) {
            status = STATUS_PREPARE;
            if (uiHandler != null) {
                uiHandler.onUIReset();
            }
        }
        currentPos = to;
        // Views are shifted directly rather than laid out again; onLayout also places them from
        // currentPos, so a later layout keeps them where they are.
        header.offsetTopAndBottom(change);
        getContent().offsetTopAndBottom(change);
        invalidate();
        boolean overLine = currentPos >= offsetToRefresh();
        if (uiHandler != null) {
            uiHandler.onUIPositionChange(overLine);
        }
        // With pullToRefresh, loading starts during the pull as soon as the line is crossed,
        // instead of on release.
        if (pullToRefresh && pressed && overLine && status == STATUS_PREPARE) {
            startRefresh();
        }
        // Back at 0 with no finger down, a pull that never refreshed or a finished refresh returns
        // to INIT; a pending auto refresh keeps PREPARE until its scroll ends.
        if (currentPos == 0 && !pressed && (status == STATUS_PREPARE || status == STATUS_COMPLETE)
                && !autoRefreshPending) {
            status = STATUS_INIT;
            if (uiHandler != null) {
                uiHandler.onUIReset();
            }
        }
    }

    private void onScrollFinish() {
        // An auto refresh that waited for the header to open starts now; if the header must not
        // stay while loading, it then closes.
        if (autoRefreshPending && status == STATUS_PREPARE) {
            startRefresh();
            if (!keepHeaderWhenRefresh) {
                scrollChecker.scrollTo(0, DURATION_TO_BACK);
            }
        } else if (currentPos == 0 && (status == STATUS_PREPARE || status == STATUS_COMPLETE)) {
            status = STATUS_INIT;
            if (uiHandler != null) {
                uiHandler.onUIReset();
            }
        }
    }

    /** Moves the header to a position over a duration, a frame at a time. */
    private class ScrollChecker implements Runnable {
        private final Scroller scroller;
        /**
         * Scroller offset already applied, so each frame moves the header only by the difference.
         */
        private int lastY;
        private boolean running;

        ScrollChecker(Context context) {
            scroller = new Scroller(context);
        }

        void scrollTo(int to, int duration) {
            abort();
            // Nothing to animate: finish handling still runs at once, so the status moves on.
            if (currentPos == to) {
                onScrollFinish();
                return;
            }
            lastY = 0;
            // The scroller counts from 0 to the distance, e.g. -50 when closing from 150 to 100;
            // run turns its progress into deltas.
            scroller.startScroll(0, 0, 0, to - currentPos, duration);
            running = true;
            postDelayed(this, 10);
        }

        @Override
        public void run() {
            // finished is read before the last position is applied, so the final delta still moves
            // the header before onScrollFinish runs.
            boolean finished = !scroller.computeScrollOffset() || scroller.isFinished();
            int y = scroller.getCurrY();
            int delta = y - lastY;
            lastY = y;
            if (delta != 0) {
                movePos(delta);
            }
            if (finished) {
                running = false;
                onScrollFinish();
            } else {
                postDelayed(this, 10);
            }
        }

        /**
         * Stops an unfinished scroll without calling onScrollFinish.
         */
        void abort() {
            if (running) {
                removeCallbacks(this);
                scroller.forceFinished(true);
                running = false;
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's LayoutParams pass, so other params are converted by
        // generateLayoutParams and the margin casts in onMeasure and onLayout hold.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill the frame.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
