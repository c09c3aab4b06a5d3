/*
 * Shows a list of AreaArr entries, one name per row. replaceAreas swaps in new data and asks the
 * list to redraw. getView inflates each row once and then reuses it through a ViewHolder kept as
 * the view's tag.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.bean.ProtocolLocation.Data.AreaArr;

import java.util.List;

public class AreaAdapter extends BaseAdapter {

	private List<AreaArr> areas;
	private Context context;

	public AreaAdapter(Context mContext, List<AreaArr> mCities) {
		this.areas = mCities;
		this.context = mContext;
	}

	/**
	 * With no list held yet, the given list itself is adopted. Otherwise its contents are copied
	 * into the held list, so the list first passed to the constructor is changed in place.
	 */
	public void replaceAreas(List<AreaArr> mCities) {
		if (areas == null) {
			areas = mCities;
		} else {
			areas.clear();
			areas.addAll(mCities);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return areas == null ? 0 : areas.size();
	}

	@Override
	public Object getItem(int position) {
		return getAreaAt(position);
	}

	/**
	 * Returns null only when no list is held; an out-of-range position still throws from List.get.
	 */
	public AreaArr getAreaAt(int position) {
		return areas == null ? null : areas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.cp_item_search_result_listview, parent, false);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.tv_item_result_listview_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.nameView.setText(areas.get(position).getName());
		return convertView;
	}

	public static class ViewHolder {
		TextView nameView;
	}
}
