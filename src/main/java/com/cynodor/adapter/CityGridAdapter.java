/*
 * Binds a list of AreaArr to grid cells. Each cell is one inflated city_grid_item whose single
 * TextView shows the city's name, and item ids are positions.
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

/**
 * City names in a grid (the history and hot cities of the city picker), one cell per city.
 */
public class CityGridAdapter extends BaseAdapter {
	private Context context;
	private List<AreaArr> cities;

	public CityGridAdapter(Context context, List<AreaArr> cities) {
		this.context = context;
		this.cities = cities;
	}

	@Override
	public int getCount() {
		// A null list gives an empty grid rather than an exception, so getItem and getView are
		// only reached for positions below this count.
		return cities == null ? 0 : cities.size();
	}

	@Override
	public Object getItem(int position) {
		return cities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell skips inflation. The name view is looked up again on every bind, since
		// no holder is kept, and its text is always overwritten.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.city_grid_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.city_grid_name)).setText(cities.get(position).getName());
		return convertView;
	}
}
