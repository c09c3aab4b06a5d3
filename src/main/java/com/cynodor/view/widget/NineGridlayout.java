/*
 * Lays out the views of an AbstractViewAdapter as a grid. setAdapter binds at most nine items as
 * children, reusing the child at each index, and onMeasure and onLayout place them according to
 * the child count. columns and cellSize read the current children, so they give the right answer
 * only after binding. The cell size is a third of the width minus two gaps, even with two columns.
 * Clicks report the child view and its index to the listener.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.cynodor.adapter.AbstractViewAdapter;

/**
 * Grid of up to nine images: one image fills the layout (sized by the caller), four go 2 x 2,
 * any other count goes in rows of three square cells.
 */
public class NineGridlayout extends ViewGroup {

    private static final int MAX_COUNT = 9;

    private final int gap;
    private OnItemClickListener itemClickListener;

    public NineGridlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 3 dp in pixels: on a display with density 2 the gap is 6 px.
        gap = Math.round(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setAdapter(AbstractViewAdapter adapter) {
        // A null adapter gives a count of 0, which removes every child.
        int count = adapter == null ? 0 : Math.min(adapter.getCount(), MAX_COUNT);
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View item = adapter.getView(i, old);
            if (item != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                // Default params only; the children's sizes come from onMeasure, not from these
                // params.
                addView(item, i, generateDefaultLayoutParams());
            }
            final int index = i;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, index);
                    }
                }
            });
        }
        if (getChildCount() > count) {
            removeViews(count, getChildCount() - count);
        }
        // The row count, and so the height, can change with the child count.
        requestLayout();
    }

    public void setOnItemClickListerner(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    private int columns() {
        int count = getChildCount();
        // Example: 2 images give 2 columns, 4 give 2, and 3 or 5 to 9 give 3.
        return count == 4 ? 2 : Math.min(count, 3);
    }

    private int cellSize(int width) {
        // Example: width 300 and gap 6 give cells of (300 - 12) / 3 = 96.
        return getChildCount() == 1 ? width : (width - 2 * gap) / 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        int height;
        if (count == 0) {
            height = 0;
        } else if (count == 1) {
            // A single image takes the height the caller gave, or a square.
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                    ? MeasureSpec.getSize(heightMeasureSpec) : width;
            measureChild(getChildAt(0), MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            int cell = cellSize(width);
            // Example: 5 images in 3 columns give 2 rows and a height of 2 x 96 + 6 = 198.
            int rows = (count + columns() - 1) / columns();
            height = rows * cell + (rows - 1) * gap;
            int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
            for (int i = 0; i < count; i++) {
                getChildAt(i).measure(cellSpec, cellSpec);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count == 1) {
            // The single image fills the bounds that onMeasure chose.
            getChildAt(0).layout(0, 0, r - l, b - t);
            return;
        }
        int cell = cellSize(r - l);
        int columns = columns();
        for (int i = 0; i < count; i++) {
            // Example: index 4 with 3 columns, cell 96 and gap 6 sits in column 1, row 1, at left
            // 102 and top 102.
            int left = (i % columns) * (cell + gap);
            int top = (i / columns) * (cell + gap);
            getChildAt(i).layout(left, top, left + cell, top + cell);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
