/*
 * Binds each ProtocolPhase.Data.Phase to a phase_item row that shows its period number, name and
 * Glide-loaded thumbnail. Child views are reused through a PhaseViewHolder stored as the row's
 * tag. The list is held by reference and must be non-null, because getCount and getItem use it
 * without a check.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.bean.ProtocolPhase;

import java.util.List;

public class PhaseAdapter extends BaseAdapter implements View.OnClickListener {
	private List<ProtocolPhase.Data.Phase> phases;

	private Context context;

	public PhaseAdapter(Context context,
			List<ProtocolPhase.Data.Phase> couponList) {
		this.context = context;
		this.phases = couponList;
	}

	@Override
	public int getCount() {
		// Unlike the other adapters, there is no null check here, so a null list throws.
		return this.phases.size();
	}

	@Override
	public Object getItem(int position) {
		return this.phases.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		PhaseViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent, so the layout params on the item's root are not applied.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.phase_item, null);

			holder = new PhaseViewHolder();
			/**
			 * 期号
			 */
			holder.numberText = (TextView) convertView
					.findViewById(R.id.item_listview_number);
			/**
			 * 商店名称
			 */
			holder.shopNameText = (TextView) convertView
					.findViewById(R.id.shop_name);
			/**
			 * 缩略图
			 */
			holder.dateImage = (ImageView) convertView
					.findViewById(R.id.item_listview_date_img1);
			// Storing the holder lets recycled rows skip the findViewById lookups.
			convertView.setTag(holder);

		} else {
			holder = (PhaseViewHolder) convertView.getTag();
		}

		try {
			ProtocolPhase.Data.Phase order = this.phases.get(position);

			holder.numberText.setText(order.getPeriod_number());
			holder.shopNameText.setText(order.getName());

			/**
			 * 缩略图
			 */
			Glide.with(context).load(order.getImg_little())
					.dontAnimate().placeholder(R.mipmap.default_try)
					.into(holder.dateImage);

		} catch (Exception e) {
			// The row is still returned, with whatever fields were set before the exception.
			e.printStackTrace();
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
	}

	/**
	 * Caches one row's child views; an instance is created only when a new row is inflated.
	 */
	private final class PhaseViewHolder {
		/**
		 * 期号
		 */
		private TextView numberText;
		/**
		 * 商店名称
		 */
		private TextView shopNameText;
		/**
		 * 缩略图
		 */
		private ImageView dateImage;
	}

}
