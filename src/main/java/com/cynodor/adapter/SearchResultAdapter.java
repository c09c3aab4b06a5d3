/*
 * Shows each ContentHolder's text in a single-TextView row, caching that view in a ViewHolder tag
 * for reuse.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.account.ContentHolder;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends BaseAdapter {

	/**
	 * The empty default list is replaced by whatever the constructor receives.
	 */
	private List<ContentHolder> results = new ArrayList<ContentHolder>();

	private Context context;

	public SearchResultAdapter(Context context, List<ContentHolder> mynewslist) {
		this.context = context;
		this.results = mynewslist;
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself as an Integer, not the ContentHolder; callers that need the
		// entry read it from the list they supplied.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.search_item, null);

			viewHolder = new ViewHolder();
			viewHolder.contentView = (TextView) convertView
					.findViewById(R.id.content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.contentView.setText(results.get(position).getContent());
		return convertView;
	}

	private final class ViewHolder {
		private TextView contentView;
	}
}
