/*
 * Binds a list of ProtocolClassifyFilter.Data.Classify items to rows of
 * R.layout.lottery_fragment_item. getView inflates a row once and keeps its child views in a
 * ClassifyViewHolder stored as the row's tag. On every call it sets the title color, thumbnail,
 * remaining-time parts and struck-through price. It then hands off to bindVisualAndTitle and
 * bindActivity, which pick status images, title text, distance and map visibility from string
 * codes on the item. Any exception during binding is printed and the row is still returned, so a
 * recycled row can keep values from its previous item.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.bean.ProtocolClassifyFilter;
import com.cynodor.network.TimeUtils;

import java.text.DecimalFormat;
import java.util.List;

public class ClassifyAdapter extends BaseAdapter {
	/**
	 * Held by reference, so changes made to this list by the caller show up the next time rows are
	 * bound.
	 */
	private List<ProtocolClassifyFilter.Data.Classify> classifies;
	private Context context;
	/*
	 * 当前项
	 */
	private ProtocolClassifyFilter.Data.Classify classify;

	/* 秒表 */
	private SparseArray<CountDownTimer> countdownTimers;
	/* 距离格式，保留一位小数 */
	private DecimalFormat distanceFormat = new DecimalFormat("#.0");

	public ClassifyAdapter(Context context,
			List<ProtocolClassifyFilter.Data.Classify> classifies) {
		this.classifies = classifies;
		this.context = context;
		countdownTimers = new SparseArray<CountDownTimer>();

	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the adapter can be built before the data arrives.
		return this.classifies == null ? 0 : this.classifies.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when the list is null; an out-of-range position throws from List.get.
		return this.classifies == null ? null : (ProtocolClassifyFilter.Data.Classify) this.classifies
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {

		// Must stay in step with getItemViewType: two types for position % 2, so the ListView
		// keeps two recycle pools even though getView always inflates the same layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Even positions give type 0 and odd positions give type 1; for example, position 5 gives
		// 1. A value outside 0 to getViewTypeCount() - 1 would break view recycling.
		return position % 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ClassifyViewHolder floatingViewHolder;
		if (convertView == null) {
			floatingViewHolder = new ClassifyViewHolder();
			// Passing the parent with attachToRoot false applies the parent's layout params
			// without attaching the row, which the ListView does itself.
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.lottery_fragment_item, parent, false);
			/*
			 * 商品描述
			 */
			floatingViewHolder.descriptionText = ((TextView) convertView
					.findViewById(R.id.goods_description));

            /*
			 * 距离
			 */
			floatingViewHolder.distanceText = ((TextView) convertView
					.findViewById(R.id.service_distance));
			/*
			 * 即时参与按钮
			 */
			floatingViewHolder.participateImage = ((ImageView) convertView
					.findViewById(R.id.immediately_participation));

			/*
			 * 商品缩略图
			 */
			floatingViewHolder.goodsImage = ((ImageView) convertView
					.findViewById(R.id.goods_img));
			/*
			 * 地图
			 */
			floatingViewHolder.mapImage = ((ImageView) convertView
					.findViewById(R.id.ditu_img));
			/*
			 * 视觉状态
			 */
			floatingViewHolder.visualStatusImage = ((ImageView) convertView
					.findViewById(R.id.visual_status_img));
			/*
			 * 商品原价
			 */
			floatingViewHolder.priceText = ((TextView) convertView
					.findViewById(R.id.goods_price));
			/**
			 * 时
			 */
			floatingViewHolder.hourText = ((TextView) convertView
					.findViewById(R.id.hour_text));
			/**
			 * 分
			 */
			floatingViewHolder.minuteText = ((TextView) convertView
					.findViewById(R.id.minute_text));
			/**
			 * 秒
			 */
			floatingViewHolder.secondsText = ((TextView) convertView
					.findViewById(R.id.seconds_text));

			// Storing the holder lets the reuse branch below skip every findViewById lookup.
			convertView.setTag(floatingViewHolder);

		} else {
			floatingViewHolder = (ClassifyViewHolder) convertView.getTag();
		}
		/*
		 * 获取当前item
		 */
		try {
			// The classify field is overwritten on each call, so it holds the item bound last, not
			// a selected one.
			classify = classifies.get(position);
			/*
			 * 选中状态字体颜色
			 */
			if (classify.isSeleted()) {
				// Both branches set a color, so a recycled row never keeps the previous item's
				// title color.
				floatingViewHolder.descriptionText.setTextColor(context
						.getResources().getColor(R.color._9999999));
			} else {
				floatingViewHolder.descriptionText.setTextColor(context
						.getResources().getColor(R.color._333333));
			}

			/*
			 * 商品缩略图
			 */

			Glide.with(context).load(classify.getImg_little()).dontAnimate()
					.placeholder(R.mipmap.default_try)
					.into(floatingViewHolder.goodsImage);

			/*
			 * 剩余时间
			 */
			final String[] time = TimeUtils.toHmsParts(classify
					.getRemaintime());
			// The three parts are read as hours, minutes and seconds; a shorter array throws and
			// is caught below, leaving the rest of the row unbound.
			floatingViewHolder.hourText.setText(time[0]);
			floatingViewHolder.minuteText.setText(time[1]);
			floatingViewHolder.secondsText.setText(time[2]);

			// The price is shown with a yen sign prefix.
			floatingViewHolder.priceText.setText("￥"
					+ classify.getPrice());
			/*
			 * 原价加删除线
			 */
			floatingViewHolder.priceText.getPaint().setAntiAlias(true);
			// setFlags replaces the whole flag set with strike-through plus anti-alias, so the
			// line above is subsumed; it is applied on every bind.
			floatingViewHolder.priceText.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

			// The title is set first; bindActivity then reads the category again to decide
			// distance and map visibility.
			bindVisualAndTitle(floatingViewHolder, classify);
			bindActivity(floatingViewHolder, classify);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/*
	 * 修改视觉状态和标题
	 */
	private void bindVisualAndTitle(ClassifyViewHolder viewHolder,
			ProtocolClassifyFilter.Data.Classify classify) {
	    
		// A status other than "0", "1" or "2" matches no case and leaves the image as the recycled
		// row had it; a null status throws and is caught in getView.
		switch (classify.getVisual_status()) {
		case "0":
			viewHolder.visualStatusImage.setVisibility(View.GONE);
			break;
		case "1":
			viewHolder.visualStatusImage.setVisibility(View.VISIBLE);
			viewHolder.visualStatusImage.setImageResource(R.mipmap.list_scene);
			break;
		case "2":
			viewHolder.visualStatusImage.setVisibility(View.VISIBLE);
			viewHolder.visualStatusImage.setImageResource(R.mipmap.list_share);
			break;
		}

		// Category "0" shows the plain name and "1" adds the 【店】 prefix; any other value leaves
		// the previous row's title in place.
		switch (classify.getCategory()) {
		case "0":
			viewHolder.descriptionText.setText(classify.getName());

			break;
		case "1":
			viewHolder.descriptionText.setText("【店】" + classify.getName());
			SpannableStringBuilder builder = new SpannableStringBuilder(
					viewHolder.descriptionText.getText().toString());
			ForegroundColorSpan redSpan = new ForegroundColorSpan(
					context.getResources().getColor(R.color._333333));
			// Span 0 to 3 covers exactly the three characters of the 【店】 prefix.
			builder.setSpan(redSpan, 0, 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.descriptionText.setText(builder);

			break;
		}
	}

	/*
	 * 修改活动状态和获奖状态
	 */
	public void bindActivity(ClassifyViewHolder viewHolder,
			ProtocolClassifyFilter.Data.Classify item) {
		// Status "0" and "2" pick fixed images, while "1" depends on the win status; unknown codes
		// leave the image unchanged.
		switch (item.getActivity_status()) {
		case "0":
			viewHolder.participateImage.setImageResource(R.mipmap.huodong_yuyue);
			break;
		case "1":
			switch (item.getWin_status()) {
			case "0":
				viewHolder.participateImage
						.setImageResource(R.mipmap.huodong_jinxing);
				break;
			case "1":
				viewHolder.participateImage
						.setImageResource(R.mipmap.huodong_kaijiang);
				break;
			}
			break;
		case "2":
			viewHolder.participateImage.setImageResource(R.mipmap.huodong_end);
			break;
		}
		/*
		 * 距离及地图展示状态
		 */
		switch (item.getCategory()) {
		case "0":
			/*
			 * 商品
			 */
			viewHolder.distanceText.setVisibility(View.GONE);
			viewHolder.mapImage.setVisibility(View.GONE);
			break;
		case "1":
			/*
			 * 店铺
			 */
			if (item.getRange() <= 0) {
				viewHolder.mapImage.setVisibility(View.GONE);
				viewHolder.distanceText.setVisibility(View.GONE);
			} else {
				viewHolder.distanceText.setVisibility(View.VISIBLE);
				viewHolder.mapImage.setVisibility(View.VISIBLE);
				// At 1000 or more the range is shown in km; below that it is floored to whole
				// meters, so 999.7 shows "999 m".
				if (item.getRange() >= 1000) {
					// Whole kilometers drop the decimal: 2000 gives 2.0 with no remainder and
					// shows "2 km", while 1234 gives 1.234, which "#.0" formats as "1.2 km".
					if (item.getRange() / 1000d % 1 == 0) {
						viewHolder.distanceText
								.setText((int) item.getRange()
										/ 1000 + " km");
					} else {
						String distanceFmt = distanceFormat.format(item
								.getRange() / 1000.0)
								+ " km";
						viewHolder.distanceText.setText(distanceFmt);
					}
				} else {
					viewHolder.distanceText.setText((int) (Math
							.floor(item.getRange())) + " m");
				}
			}
			break;
		}
	}

	

	/**
	 * Caches one row's child views; an instance is created only when a new row is inflated.
	 */
	class ClassifyViewHolder {
		/* 商品描述 */
		private TextView descriptionText;
		/*
		 * 即时参与按钮
		 */
		private ImageView participateImage;

		/*
		 * 商品缩略图
		 */
		private ImageView goodsImage;

		/*
		 * 视觉状态
		 */
		private ImageView visualStatusImage;


		/*
		 * 商品原价
		 */
		private TextView priceText;

		/* 距离 */
		private TextView distanceText;
		/*
		 * 地图
		 */
		private ImageView mapImage;
		/**
		 * 小时
		 */
		private TextView hourText;
		/**
		 * 分钟
		 */
		private TextView minuteText;
		/**
		 * 秒
		 */
		private TextView secondsText;

	}

}
