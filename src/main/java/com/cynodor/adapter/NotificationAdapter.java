/*
 * Lists messages with a title, two time fields, expandable content and a "more" link that opens a
 * screen chosen by the message's redirect type. getView inflates a row once, keeps its child views
 * in a NotificationViewHolder stored as the tag, binds the fields, and attaches a click listener
 * that captures the bound message. The holder and extras are fields rewritten on each bind or
 * click rather than locals. viewCache collects each newly inflated row, keyed by the position it
 * was first built for.
 */
package com.cynodor.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.bean.ProtocolMessageList;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.activity.DetailsFragmentActivity;
import com.cynodor.view.activity.Edit_BaskActivity;
import com.cynodor.view.activity.LogisticsShowActivity;
import com.cynodor.view.activity.WebActivity;
import com.cynodor.view.activity.WinOrderDetailActivity;
import com.cynodor.view.widget.Store_ExpandableTextView;

import java.util.HashMap;
import java.util.List;

public class NotificationAdapter extends BaseAdapter {
	private List<ProtocolMessageList.Data.Message> messages;

	private Context context;

	private NotificationViewHolder holder;
	private Bundle extras;
	private DDApplication app;
	HashMap<Integer, View> viewCache = new HashMap<Integer, View>();

	public NotificationAdapter(Context context, String type,
			List<ProtocolMessageList.Data.Message> couponList) {
		this.context = context;
		this.messages = couponList;
		// The context must be an Activity; otherwise this cast throws at construction.
		app = (DDApplication) ((Activity) context).getApplication();
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return this.messages == null ? 0 : this.messages.size();
	}

	@Override
	public Object getItem(int position) {
		return this.messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.win_notification_item, parent, false);
			holder = new NotificationViewHolder();

			/**
			 * 中奖时间
			 */
			holder.detailTimeText = (TextView) convertView
					.findViewById(R.id.win_detail_time);
			/**
			 * 开奖时间
			 */
			holder.timeText = (TextView) convertView
					.findViewById(R.id.win_time);
			/**
			 * 内容
			 */
			holder.contentText = (Store_ExpandableTextView) convertView
					.findViewById(R.id.win_content);
			/**
			 * 查看更多
			 */
			holder.moreLayout = (LinearLayout) convertView
					.findViewById(R.id.win_more_ll);
			/**
			 * 只做背景，不做点击事件
			 */
			holder.backgroundView = convertView.findViewById(R.id.bg_view);

			/**
			 * 中奖标题
			 */
			holder.titleText = (TextView) convertView
					.findViewById(R.id.title);

		
			convertView.setTag(holder);
			// Only freshly inflated rows are stored, under the position they were first built for;
			// a row later recycled for another position keeps its original key.
			viewCache.put(Integer.valueOf(position), convertView);
		} else {
			holder = (NotificationViewHolder) convertView.getTag();
		}

		try {
			final ProtocolMessageList.Data.Message message = this.messages.get(position);
			
			// Both time views show the same create_time value.
			holder.detailTimeText
					.setText(message.getCreate_time());
			holder.timeText
					.setText(message.getCreate_time());
			
			/**
			 * 站内信跳转
			 */
			if ("8".equals(message.getRedirect_type())) {
				holder.moreLayout.setVisibility(View.GONE);
			} else {
				holder.moreLayout.setVisibility(View.VISIBLE);
			}
			// The listener is replaced on every bind, so it always refers to the message currently
			// shown in this row.
			holder.moreLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    
					// Clicks run after getView returns, so an exception here is not caught by its
					// try. A null redirect type matches no case in this switch.
					switch (String.valueOf(message.getRedirect_type())) {
					// Types "1" and "2" both open DetailsFragmentActivity with join_id as
					// activity_id.
					case "1"://活动
						
					    extras = new Bundle();
						extras.putString("activity_id",
								message.getJoin_id());
						BaseActivity.showActivity(context,
								DetailsFragmentActivity.class, extras);
						
						break;
					case "2":
						
					    extras = new Bundle();
						extras.putString("activity_id",
								message.getJoin_id());
						BaseActivity.showActivity(context,
								DetailsFragmentActivity.class, extras);
						
						break;
					case "3":// 中奖
						
					    // Types "3" and "4" pass join_id as order_id, to the win order screen and
					    // the edit screen respectively.
					    extras = new Bundle();
						extras.putString("order_id",
								message.getJoin_id());
						BaseActivity.showActivity(context,
								WinOrderDetailActivity.class, extras);
						
						break;
					case "4":// 提交晒单
						
					    extras = new Bundle();
						extras.putString("order_id",
								message.getJoin_id());
						BaseActivity.showActivity(context,
								Edit_BaskActivity.class, extras);
					
						break;
					case "5":// 会员等级
						
					    extras = new Bundle();
						// Type "5" opens WebActivity at a fixed address, while type "6" uses the
						// message's own URL.
						extras.putString("home_url",
								"https://api.shop.example/v1/h5/level/explain/");
						BaseActivity.showActivity(context,
								WebActivity.class, extras);
						
						break;
					case "6":// H5
						
					    extras = new Bundle();
						extras.putString("home_url",
								message.getUrl());
						BaseActivity.showActivity(context,
								WebActivity.class, extras);
						
						break;
					case "7":// 发货
						
					    extras = new Bundle();
						// Type "7" passes the message URL, not join_id, as order_id.
						extras.putString("order_id",
								message.getUrl());
						BaseActivity.showActivity(context,
								LogisticsShowActivity.class, extras);
						
						break;
					case "8": // 站内信

						break;
					}
				}
			});

			holder.titleText.setText(message.getTitle());

	
			// The position is passed along with the content text.
			holder.contentText.bindText(
					message.getContent(), position);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Caches one row's child views; backgroundView is kept only as a background, with no click
	 * handling.
	 */
	private final class NotificationViewHolder {
		/**
		 * 中奖标题
		 */
		private TextView titleText;
		/**
		 * 中奖活动时间
		 */
		private TextView timeText;
		/**
		 * 中奖时间
		 */
		private TextView detailTimeText;
		/**
		 * 中奖内容
		 */
		private Store_ExpandableTextView contentText;
		/**
		 * 查看更多
		 */
		private LinearLayout moreLayout;
		/**
		 * 背景
		 */
		private View backgroundView;
	}
}
