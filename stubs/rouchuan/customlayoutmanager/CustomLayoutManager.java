// Stands in for rouchuan.customlayoutmanager.CustomLayoutManager (the CustomLayoutManager library, not
// served by any registry): a horizontal RecyclerView layout manager whose subclasses set the gap
// between items and style each item by its distance from the centre. Only what ScrollZoomLayoutManager uses.
package rouchuan.customlayoutmanager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays items in a row, the item at the scroll offset centred; scrolling moves the offset.
 */
public abstract class CustomLayoutManager extends RecyclerView.LayoutManager {
    /** Decorated width of an item. */
    protected int b;
    /** Left edge of the centred item. */
    protected int d;
    private int itemHeight;
    private int top;
    private float interval;
    private float offset;
    // false lays the items from right to left
    private final boolean clockWise;

    public CustomLayoutManager(Context context) {
        this(context, true);
    }

    public CustomLayoutManager(Context context, boolean clockWise) {
        this.clockWise = clockWise;
    }

    /** Distance between the starts of neighbouring items. */
    protected abstract float a();

    /** Called once the item size is known. */
    protected abstract void b();

    /** Styles an item placed targetOffset pixels from the centred position. */
    protected abstract void a(View child, float targetOffset);

    /** Width available to items. */
    protected int c() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
            offset = 0;
            return;
        }
        if (b == 0) {
            View scrap = recycler.getViewForPosition(0);
            measureChildWithMargins(scrap, 0, 0);
            b = getDecoratedMeasuredWidth(scrap);
            itemHeight = getDecoratedMeasuredHeight(scrap);
            recycler.recycleView(scrap);
        }
        d = getPaddingLeft() + (c() - b) / 2;
        top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - itemHeight) / 2;
        interval = a();
        b();
        offset = Math.max(minOffset(), Math.min(maxOffset(), offset));
        layoutItems(recycler);
    }

    private float itemOffset(int position) {
        return (clockWise ? 1 : -1) * position * interval;
    }

    private float minOffset() {
        return clockWise ? 0 : itemOffset(getItemCount() - 1);
    }

    private float maxOffset() {
        return clockWise ? itemOffset(getItemCount() - 1) : 0;
    }

    private void layoutItems(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        for (int i = 0; i < getItemCount(); i++) {
            float targetOffset = itemOffset(i) - offset;
            int left = d + (int) targetOffset;
            if (left + b < getPaddingLeft() || left > getWidth() - getPaddingRight()) {
                continue;
            }
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            layoutDecorated(child, left, top, left + b, top + itemHeight);
            a(child, targetOffset);
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        float to = Math.max(minOffset(), Math.min(maxOffset(), offset + dx));
        int scrolled = (int) (to - offset);
        offset += scrolled;
        layoutItems(recycler);
        return scrolled;
    }
}
