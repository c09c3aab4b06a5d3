/*
 * Routes BaseAdapter's three-argument getView to a one-argument getView(position), which
 * subclasses supply along with getCount and getItem; item ids are positions.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter whose rows are built by position alone, for hosts that lay out every row
 * (MyLinearLayoutForListView). The row view may be the subclass's own cached view.
 */
public abstract class BaseListAdapter extends BaseAdapter {

    protected Context context;
    /**
     * A raw, untyped list, so subclasses cast its elements themselves.
     */
    protected List list;

    public BaseListAdapter(Context context, List list) {
        this.context = context;
        this.list = list;
    }

    /**
     * The row view at position.
     */
    public abstract View getView(int position);

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * convertView and parent are ignored, so any reuse of row views is entirely up to the
     * subclass.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position);
    }
}
