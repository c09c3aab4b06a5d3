package com.cynodor.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Base for adapters that build item views from a raw list. Subclasses decide whether to reuse
 * cachedView.
 */
public abstract class AbstractViewAdapter {

	// Context
	protected Context context;
	// values list
	protected List items;
	
	public AbstractViewAdapter(Context context, List items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * @param index
	 *            the item number
	 * @param cachedView
	 *            the cached view
	 * @return the item view
	 */
	public abstract View getView(int index, View cachedView);
	/**
	 * Gets count of items
	 *
	 * @return the count of items
	 */
	public abstract int getCount();
}
