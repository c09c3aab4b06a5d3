/*
 * Turns a flat list adapter into rows of a grid for a ListView. Each row is a horizontal
 * LinearLayout of columnCount equal-width FrameLayout cells, and each cell holds the wrapped
 * adapter's view for one item. The observer registered in the constructor forwards the wrapped
 * adapter's change and invalidate events, so the ListView asks for its rows again. A click on an
 * item reaches the listener with both the row position and the item position.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Shows the items of a list adapter as a grid inside a ListView: each row holds columnCount
 * items side by side. Changes of the wrapped adapter's data redraw the rows.
 */
public class GridAdapterWrapper<T extends ListAdapter> extends BaseAdapter {

    private final Context context;
    private final T adapter;
    private int columnCount = 1;
    private OnItemClickListener itemClickListener;

    public GridAdapterWrapper(Context context, T adapter) {
        this.context = context;
        this.adapter = adapter;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getCount() {
        // Rounds up, so a partly filled last row still counts: 7 items in 3 columns give (7 + 2) /
        // 3 = 3 rows, and the last row holds one item.
        return (adapter.getCount() + columnCount - 1) / columnCount;
    }

    @Override
    public Object getItem(int position) {
        // A row has no single item, so the row index serves as both the item and the id.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        // A recycled row is reused only if it has as many cells as the current column count. After
        // setColumnCount changes the count, a fresh row is built.
        if (convertView instanceof LinearLayout && ((LinearLayout) convertView).getChildCount() == columnCount) {
            row = (LinearLayout) convertView;
        } else {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < columnCount; i++) {
                // Width 0 with weight 1 splits the row's width evenly between the cells.
                row.addView(new FrameLayout(context), new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        }
        for (int column = 0; column < columnCount; column++) {
            FrameLayout cell = (FrameLayout) row.getChildAt(column);
            // Example: row 2 with 3 columns covers items 6, 7 and 8.
            final int realPos = position * columnCount + column;
            if (realPos >= adapter.getCount()) {
                // Keeps the cell's width so the last row's items line up with the rows above.
                cell.setVisibility(View.INVISIBLE);
                continue;
            }
            cell.setVisibility(View.VISIBLE);
            View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
            final View item = adapter.getView(realPos, old, cell);
            // Only a new view replaces the cell's content; a recycled view that the adapter
            // returned is already in place.
            if (item != old) {
                cell.removeAllViews();
                cell.addView(item);
            }
            // The listener is set again on every bind, because a recycled item view would
            // otherwise keep a listener holding old positions. itemClickListener is read at click
            // time, so a later setOnItemClickListener still takes effect.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(item, position, realPos);
                    }
                }
            });
        }
        return row;
    }

    /**
     * pos is the row in the ListView, realPos the item's position in the wrapped adapter.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int pos, int realPos);
    }
}
