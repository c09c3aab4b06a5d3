/*
 * Binds a list adapter into a vertical LinearLayout. bindRows asks the adapter for a view for each
 * position, offering the current child at that index for reuse, then drops any surplus children.
 * The observer reruns bindRows on every data change.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Vertical LinearLayout that shows every row of a list adapter, for short lists inside a
 * ScrollView. Rows are rebuilt (reusing the old row views) when the adapter's data changes.
 */
public class MyLinearLayoutForListView extends LinearLayout {

    private ListAdapter adapter;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            bindRows();
        }

        @Override
        public void onInvalidated() {
            bindRows();
        }
    };

    public MyLinearLayoutForListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        bindRows();
    }

    private void bindRows() {
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View row = adapter.getView(i, old, this);
            if (row != old) {
                if (old != null) {
                    // The new row takes the old row's index, so child order always matches adapter
                    // positions.
                    removeViewAt(i);
                }
                addView(row, i);
            }
        }
        // Example: 5 old rows and a count of 3 remove the children at indexes 3 and 4.
        if (getChildCount() > count) {
            removeViews(count, getChildCount() - count);
        }
    }
}
