/*
 * Shows a caller-owned list of `Address` entries as rows that display each entry's name. Row views
 * are reused through a holder kept in each view's tag, and `getItem` returns the entry at that
 * position.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.bean.ProtocolAddress.Address;

import java.util.List;

public class JobListAdapter extends BaseAdapter{
	private Context context;
	/**
	 * Used by reference; it must be non-null, since `getCount` reads its size directly.
	 */
	private List<Address> jobs;
	public JobListAdapter(Context context,List<Address> jobs){
		this.context = context;
		this.jobs = jobs;
	}
	@Override
	public int getCount() {
		return jobs.size();
	}
	@Override
	public Object getItem(int position) {
		return jobs.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	private final class ViewHolder {  
        private TextView nameView;  
        private ImageView iconView;
        
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			// A new row is inflated with a null parent, and its two child views are looked up once
			// into the holder.
			convertView = LayoutInflater.from(context).inflate(R.layout.choose_job_item, null);   
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.job_name);
			holder.iconView = (ImageView) convertView.findViewById(R.id.jiantou);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// A failure while setting the name is printed, and the row is returned with its previous
		// text.
		try {
			holder.nameView.setText(jobs.get(position).getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

}
