/*
 * Binds a list of won prize orders (two categories, "0" and "1") to reusable list rows and drives
 * the per-order actions shown in each row. getView fills the shared holder and currentOrder fields
 * first, then calls bindDistance and bindStatus, which read those fields, so the helpers are only
 * valid during a getView call. Row buttons either open activities, passing order data in a Bundle
 * with fragmentType as the request code, or open confirmation dialogs that are given the handler,
 * whose messages start the receive or delete requests. Each request posts signed parameters, and
 * on a success code it edits the shared orders list in place, then redraws or asks refreshListener
 * to reload.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.bean.ProtocolResultMsg;
import com.cynodor.bean.ProtocolWinOrder;
import com.cynodor.dialog.LoadingDialog2;
import com.cynodor.dialog.PositionSureCancelDialog;
import com.cynodor.dialog.UnbindDialog;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.tools.DateUtil;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.BaseFragmentActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.activity.Edit_BaskActivity;
import com.cynodor.view.activity.Experience_CredentialsActivity;
import com.cynodor.view.activity.LogisticsShowActivity;
import com.cynodor.view.activity.PrizeInfoActivity;
import com.cynodor.view.activity.StoreActivity;
import com.cynodor.view.activity.WebActivity;
import com.cynodor.view.activity.WinOrderDetailActivity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * Covers the Resources.getColor(int) calls and the no-argument Handler constructor, both
 * deprecated in the Android SDK.
 */
@SuppressWarnings("deprecation")
public class WinOrderAdapter extends BaseAdapter {

	/**
	 * Held by reference, so the adapter and its caller share one list; successful receive, delete
	 * and remind calls change its elements directly.
	 */
	private List<ProtocolWinOrder.Data.WinOrder> orders;
	private Context context;
	/**
	 * Holder of the row currently being bound; the bind helpers read this field instead of taking
	 * a parameter, so each helper must run after getView has assigned it for that row.
	 */
	private ViewHolder holder;
	/**
	 * Overwritten on every getView call; the click listeners read orders.get(position) at click
	 * time instead of this field.
	 */
	private ProtocolWinOrder.Data.WinOrder currentOrder;
	/**
	 * One decimal place for kilometre distances that are not whole, e.g. 2.5.
	 */
	private DecimalFormat distanceFormat = new DecimalFormat("#.0");
	private DDApplication app;
	/**
	 * Sent as the request code to every showActivityForResult call; the value 2 also makes a
	 * successful receive trigger a full refresh instead of a local status change.
	 */
	private int fragmentType;// 监听fragment类型
	private LoadingDialog2 loadingDialog;
	/**
	 * The same object as context, cast once, used to show and hide loading and to report network
	 * errors.
	 */
	private BaseFragmentActivity activity;

	/**
	 * The context must be a BaseFragmentActivity whose application is a DDApplication; otherwise
	 * the casts below throw ClassCastException before the adapter can be used.
	 */
	public WinOrderAdapter(Context context,
                           List<ProtocolWinOrder.Data.WinOrder> winOrderList, int fragment_type) {
		this.context = context;
		this.orders = winOrderList;
		activity = (BaseFragmentActivity)context;
		loadingDialog = new LoadingDialog2(this.context);
		app = (DDApplication)activity.getApplication();
		fragmentType = fragment_type;
	}

	@Override
	public int getCount() {
		// A null list is shown as an empty list rather than failing.
		return orders == null ? 0 : orders.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the live list element; position must be below getCount().
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are row indexes, so they shift after a record is removed from the list.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Views are looked up only when a new row is inflated; recycled rows get their holder back
		// from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.the_win_item, null);
			holder = new ViewHolder();
			// 头部
			holder.titleName = (TextView) convertView
					.findViewById(R.id.item_listview_the_title_name);
			holder.statusText = (TextView) convertView
					.findViewById(R.id.item_listview_the_title_status);
			// 内容
			holder.image = (ImageView) convertView
					.findViewById(R.id.item_listview_the_img);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.item_listview_the_name);
			holder.numberText = (TextView) convertView
					.findViewById(R.id.item_listview_the_number);
			// 距离
			holder.addressText = (TextView) convertView
					.findViewById(R.id.item_listview_the_address);
			// 获取时间
			holder.timeText = (TextView) convertView
					.findViewById(R.id.item_listview_the_time);
			// 待领取
			holder.receiveLayout = (LinearLayout) convertView
					.findViewById(R.id.item_listview_the_receive_btn_layout);
			// 待收货
			holder.goodsLayout = (LinearLayout) convertView
					.findViewById(R.id.item_listview_the_goods_btn_layout);
			// 待体验
			holder.experienceLayout = (LinearLayout) convertView
					.findViewById(R.id.item_listview_the_experience_btn_layout);
			// 待评价
			holder.evaluationLayout = (LinearLayout) convertView
					.findViewById(R.id.item_listview_the_evaluation_btn_layout);
			// 已评价
			holder.evaluationLayout2 = (LinearLayout) convertView
					.findViewById(R.id.item_listview_the_evaluation_btn_layout2);
			// 已过期
			holder.expiredLayout = (LinearLayout) convertView
					.findViewById(R.id.item_listview_the_old_btn_layout);
			// 距离
			holder.addressLayout = (LinearLayout) convertView
					.findViewById(R.id.address_layout);
			// 领取体验卡
			holder.receiveButton = (Button) convertView
					.findViewById(R.id.item_listview_the_receive_btn_get);
			// 物流
			holder.showLogisticsButton = (Button) convertView
					.findViewById(R.id.item_listview_the_goods_btn_show);
			// 提醒
			holder.notifyButton = (Button) convertView
					.findViewById(R.id.item_listview_the_goods_btn_notify);
			// 确认收货
			holder.confirmReceiptButton = (Button) convertView
					.findViewById(R.id.item_listview_the_goods_btn_true);
			// 进入体验
			holder.experienceButton = (Button) convertView
					.findViewById(R.id.item_listview_the_experience_btn_in);
			// 晒单
			holder.showOrderButton = (Button) convertView
					.findViewById(R.id.item_listview_the_evaluation_btn_s);
			// 填写问卷
			holder.questionnaireButton = (Button) convertView
					.findViewById(R.id.item_listview_the_evaluation_btn_w);
			// 删除待评价记录
			holder.deleteEvaluationButton = (Button) convertView
					.findViewById(R.id.item_listview_the_evaluation_btn_d);
			// 已评价记录
			holder.evaluatedButton = (Button) convertView
					.findViewById(R.id.item_listview_the_evaluation_btn_y);
			// 删除已评价记录
			holder.evaluatedDeleteButton = (Button) convertView
					.findViewById(R.id.item_listview_the_evaluation_btn_yd);
			// 删除按钮
			holder.removeButton = (Button) convertView
					.findViewById(R.id.item_listview_the_shanchu_btn);
			// 已评价删除按钮
			holder.evaluationIdButton = (Button) convertView
					.findViewById(R.id.item_listview_the_evaluation_btn_yid);
			// 进入商铺
			holder.shopLayout = (LinearLayout) convertView
					.findViewById(R.id.shop_name_ll);
			//查看奖品
			holder.prizeShowButton = (Button) convertView
					.findViewById(R.id.item_listview_the_prize_show_btn);
			//查看奖品
			holder.prizeButton = (Button) convertView
					.findViewById(R.id.item_listview_the_prize_show_bt);
			// Storing the holder on the row lets later getView calls for this recycled view skip
			// every findViewById lookup.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Sets the field the bind helpers rely on before they are called.
		currentOrder = (ProtocolWinOrder.Data.WinOrder) getItem(position);
		// Selected orders draw their name in the grey color, others in the darker one.
		if (currentOrder.isSeleted()) {
			holder.nameText.setTextColor(context.getResources().getColor(
					R.color._9999999));
		} else {
			holder.nameText.setTextColor(context.getResources().getColor(
					R.color._333333));
		}

		holder.titleName.setText(currentOrder.getShop_info().getShop_name());
		Glide
				.with(context)
				.load(currentOrder.getImg_little())
				.dontAnimate()
				.placeholder(R.mipmap.default_try)
				.into(holder.image);
		holder.nameText.setText(currentOrder.getName());

		// 原价显示并且中横线
		holder.numberText.setText("￥" + currentOrder.getPrice());
		holder.numberText.getPaint().setAntiAlias(true);// 抗锯齿
		// setFlags replaces all paint flags, so strike-through and anti-aliasing are both set here
		// together, and the setAntiAlias call just above is subsumed by it.
		holder.numberText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

		// 领取时间
		holder.timeText
				.setText(DateUtil.toShortDateTime(currentOrder.getCreate_time()));

		// 距离
		bindDistance(currentOrder);

		// 状态及按钮
		bindStatus(currentOrder);

		// 进入某个商铺
		holder.shopLayout.setOnClickListener(new View.OnClickListener() {

			// The listener captures the final position and fetches the order from the list only
			// when clicked, so it acts on whatever element is at that index then.
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("shop_id", orders.get(position).getShop_info()
						.getId());
				// Opens the shop page for the order's shop id.
				BaseActivity.showActivity(context, StoreActivity.class, bundle);
			}
		});

		// 待领取
		holder.receiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("order_id", orders.get(position).getId());
				bundle.putInt("order_position", position);
				// Passes both the order id and its row index so the opened screen can report back
				// for this row under the fragmentType request code.
				BaseActivity.showActivityForResult(context, WinOrderDetailActivity.class,
						bundle, fragmentType);
			}
		});

		// 进入体验
		holder.experienceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("order_id", orders.get(position).getId());
				// Opens the experience credentials screen for this order, expecting a result under
				// fragmentType.
				BaseActivity.showActivityForResult(context,
						Experience_CredentialsActivity.class, bundle,
						fragmentType);
			}
		});
		// 确认收货
		holder.confirmReceiptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 设置对话框

				final UnbindDialog unbindDialog = new UnbindDialog(context,
						handler, "您确定收到货了吗？", "请收到货再点击！", orders
								.get(position).getId()
								+ ","
								+ position, "");
				// The dialog receives the handler and a string of the form "orderId,position",
				// which is the same comma-joined format that handler case 1457 splits.
				unbindDialog.show();
			}
		});
		// 晒单
		holder.showOrderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("order_id", orders.get(position).getId());
				// Passes the activity id, image and name alongside the order id so the show-order
				// editor can display them.
				bundle.putString("activity_id", orders.get(position).getActivity_id());
				bundle.putString("activity_url", orders.get(position)
						.getImg_little());
				bundle.putString("activity_name", orders.get(position)
						.getName());
				BaseActivity.showActivityForResult(context, Edit_BaskActivity.class, bundle,
						fragmentType);
			}
		});
		// 问卷详情
		holder.questionnaireButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The web page address is built by appending this order's experience id to a fixed
				// base path.
				Bundle bundle = new Bundle();
				bundle.putString("home_url", "https://api.shop.example/v1/h5/activity/experience/"
						+ orders.get(position).getExperience_id());
				BaseActivity.showActivityForResult(context, WebActivity.class, bundle,
						fragmentType);
			}
		});
		// 删除待评价的记录
		holder.deleteEvaluationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is given the handler and the row index; handler case 1 reads msg.obj
				// as that index to delete the record.
				final PositionSureCancelDialog normalDialog = new PositionSureCancelDialog(
						context, "您确定要删除记录吗？", handler, position);
				normalDialog.show();

			}
		});
		// 删除已经过期的卡券
		holder.removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the same dialog and handler message as the pending-evaluation delete
				// button, so both end in requestDelete.
				final PositionSureCancelDialog normalDialog = new PositionSureCancelDialog(
						context, "您确定要删除记录吗？", handler, position);
				normalDialog.show();

			}
		});

		// 提醒发货
		holder.notifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the remind request directly, with no confirmation dialog.
				requestRemind(app.getToken(), orders.get(position).getId(), position);
			}
		});
		// 物流
		holder.showLogisticsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//判断是否有运单号
				if (!StringUtil.isEmpty(orders.get(position).getExpress_no())) {
					// With a tracking number the logistics page is opened by order id; without one
					// the order's express remark text is shown instead. All three logistics or
					// prize buttons follow this same branch.
					Bundle bundle = new Bundle();
					bundle.putString("order_id", orders.get(position).getId());
					BaseActivity.showActivity(context, LogisticsShowActivity.class, bundle);
				}else {
					Bundle bundle = new Bundle();
					bundle.putString("text", orders.get(position).getExpress_remark());
					BaseActivity.showActivity(context, PrizeInfoActivity.class, bundle);
				}
			}
		});

		//查看已评价物流
		holder.prizeShowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//判断是否有运单号
				if (!StringUtil.isEmpty(orders.get(position).getExpress_no())) {
					// Same tracking-number branch as the logistics button above, for the button
					// shown in the pending-evaluation layout.
					Bundle bundle = new Bundle();
					bundle.putString("order_id", orders.get(position).getId());
					BaseActivity.showActivity(context, LogisticsShowActivity.class, bundle);
				}else {
					Bundle bundle = new Bundle();
					bundle.putString("text", orders.get(position).getExpress_remark());
					BaseActivity.showActivity(context, PrizeInfoActivity.class, bundle);
				}
			}
		});

		//查看奖品
		holder.prizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//判断是否有运单号
				if (!StringUtil.isEmpty(orders.get(position).getExpress_no())) {
					// Same tracking-number branch again, for the button shown in the
					// already-evaluated layout.
					Bundle bundle = new Bundle();
					bundle.putString("order_id", orders.get(position).getId());
					BaseActivity.showActivity(context, LogisticsShowActivity.class, bundle);
				}else {
					Bundle bundle = new Bundle();
					bundle.putString("text", orders.get(position).getExpress_remark());
					BaseActivity.showActivity(context, PrizeInfoActivity.class, bundle);
				}
			}
		});
		
		return convertView;
	}

	/**
	 * Caches every view of one row so binding a recycled row needs no lookups.
	 */
	private final class ViewHolder {
		private TextView titleName;// 头部文本
		private TextView statusText;// 状态
		private ImageView image;// 中奖图片
		private TextView nameText;// 中奖名称
		private TextView numberText;// 价格
		private TextView addressText;// 距离
		private TextView timeText;// 领取获取时间
		private LinearLayout receiveLayout;// 待领取
		private LinearLayout goodsLayout;// 待收货
		private LinearLayout experienceLayout;// 待体验
		private LinearLayout evaluationLayout;// 待评价
		private LinearLayout evaluationLayout2;// 已评价
		private LinearLayout expiredLayout;// 已过期
		private LinearLayout addressLayout;// 包含距离
		private Button receiveButton;// 领取体验卡
		private Button showLogisticsButton;// 物流
		private Button notifyButton;// 提醒
		private Button confirmReceiptButton;// 确定收货
		private Button experienceButton;// 进入体验
		private Button showOrderButton;// 晒单
		private Button questionnaireButton;// 问卷详情
		private Button deleteEvaluationButton;// 删除待评价记录
		private Button evaluatedButton;// 已评价按钮
		private Button evaluatedDeleteButton;// 删除已评价按钮
		private Button removeButton;// 已过期删除按钮
		private Button evaluationIdButton;
		private LinearLayout shopLayout;// 商铺item
		private Button prizeShowButton;// 查看已评后物流
		private Button prizeButton;//查看奖品
	}

	/**
	 * 设置距离
	 */
	private void bindDistance(ProtocolWinOrder.Data.WinOrder bean) {
		// Switches on the category string, so a null category throws NullPointerException;
		// categories other than "0" and "1" leave the distance layout as it was.
		switch (bean.getCategory()) {
		case "0":// 红包
			holder.addressLayout.setVisibility(View.GONE);
			break;
		case "1":// 礼券
			// A zero or negative range hides the distance entirely.
			if (bean.getRange() <= 0) {
				holder.addressLayout.setVisibility(View.GONE);
			} else {
				holder.addressLayout.setVisibility(View.VISIBLE);
				// From 1000 upward the range is shown in kilometres, below that in whole metres.
				if (bean.getRange() >= 1000) {
					// Checks whether the kilometre value is whole; with a floating range of 3000
					// this gives 3.0 % 1 == 0, so the text is "3 km", while 2500 gives 2.5 and
					// goes to the formatted branch as "2.5 km".
					if (bean.getRange() / 1000 % 1 == 0) {
						// The cast applies to the range before the division, so the division is
						// integer division, e.g. 3000 becomes 3.
						int number = (int) bean.getRange() / 1000;
						holder.addressText.setText(number + " km");
					} else {
						holder.addressText.setText(distanceFormat.format(bean
								.getRange() / 1000) + " km");
					}
				} else {
					// Fractional metres are dropped, e.g. 999.7 is shown as "999 m".
					int number = (int) Math.floor(bean.getRange());
					holder.addressText.setText(number + " m");
				}
			}
			break;
		default:
			break;
		}
	}

	private void bindStatus(ProtocolWinOrder.Data.WinOrder winOrder) {
		// All six action layouts are hidden and the status color is reset first, because a
		// recycled row may still show the previous order's state; each branch below then reveals
		// just one layout.
		holder.receiveLayout.setVisibility(View.GONE);
		holder.goodsLayout.setVisibility(View.GONE);
		holder.experienceLayout.setVisibility(View.GONE);
		holder.evaluationLayout.setVisibility(View.GONE);
		holder.evaluationLayout2.setVisibility(View.GONE);
		holder.expiredLayout.setVisibility(View.GONE);
		holder.statusText.setTextColor(context.getResources().getColor(
				R.color._f86825));
		// For category "0" the claim deadline is checked before the status, so an order whose
		// can_get is not "0" shows as expired whatever its status.
		if ("0".equals(winOrder.getCategory())) {// 红包
			// 是否超过领取时间
			if ("0".equals(winOrder.getCan_get())) {// 未超过
				if ("0".equals(winOrder.getStatus())) {// 未领取
					holder.receiveLayout.setVisibility(View.VISIBLE);
					holder.statusText.setText("待领取");
				} else if ("1".equals(winOrder.getStatus())) {// 待收货
					// Status "1" shows the goods layout with only the notify button visible.
					holder.goodsLayout.setVisibility(View.VISIBLE);
					holder.showLogisticsButton.setVisibility(View.GONE);
					holder.confirmReceiptButton.setVisibility(View.GONE);
					holder.notifyButton.setVisibility(View.VISIBLE);
					holder.statusText.setText("待收货");
					// Once is_notify is "1" the notify button is greyed and disabled, so a
					// reminder can be sent just once from this row.
					if ("1".equals(winOrder.getIs_notify())) {// 已提醒
						holder.notifyButton.setText("已提醒");
						holder.notifyButton.setTextColor(context.getResources()
								.getColor(R.color._666666));
						holder.notifyButton
								.setBackgroundResource(R.drawable.circle_gray_button);
						holder.notifyButton.setEnabled(false);
					} else {// 未提醒
						holder.notifyButton.setText("提醒发货");
						holder.notifyButton.setTextColor(context.getResources()
								.getColor(R.color._f3511d));
						holder.notifyButton
								.setBackgroundResource(R.drawable.circle_button);
						holder.notifyButton.setEnabled(true);
					}
				} else if ("2".equals(winOrder.getStatus())) {// 待确认收货
					// Status "2" shows logistics and confirm-receipt buttons and hides notify.
					holder.goodsLayout.setVisibility(View.VISIBLE);
					holder.showLogisticsButton.setVisibility(View.VISIBLE);
					// The label matches the click branch: a tracking number means the logistics
					// page, otherwise the prize remark.
					if (!StringUtil.isEmpty(winOrder.getExpress_no())) {
						holder.showLogisticsButton.setText("查看物流");
					}else {
						holder.showLogisticsButton.setText("查看奖品");
					}
					holder.confirmReceiptButton.setVisibility(View.VISIBLE);
					holder.notifyButton.setVisibility(View.GONE);
					holder.statusText.setText("待收货");
				} else {
					// Any other status, such as "3" or "4", is handled as an evaluation state.
					bindEvaluation(winOrder);
				}
			} else {
				holder.expiredLayout.setVisibility(View.VISIBLE);
				holder.statusText.setTextColor(context.getResources().getColor(
						R.color._797979));
				holder.statusText.setText("已过期");
			}
		} else if ("1".equals(winOrder.getCategory())) {// 礼券
			// For category "1" the status is checked before the claim deadline, the reverse of
			// category "0".
			if ("0".equals(winOrder.getStatus())) {// 未领取
				// 是否超过领取时间
				if ("0".equals(winOrder.getCan_get())) {// 未超过
					holder.receiveLayout.setVisibility(View.VISIBLE);
					holder.statusText.setText("待领取");
				} else {
					holder.expiredLayout.setVisibility(View.VISIBLE);
					holder.statusText.setTextColor(context.getResources()
							.getColor(R.color._797979));
					holder.statusText.setText("已过期");
				}
			} else {// 是否待评价
					// 是否使用
				if ("0".equals(winOrder.getIs_experience_used())) {// 未使用
																	// 未超过使用时间
					if ("0".equals(winOrder.getCan_use())) {
						// A claimed but unused coupon shows the experience layout while can_use is
						// "0", and the expired layout otherwise.
						holder.experienceLayout.setVisibility(View.VISIBLE);
						holder.statusText.setText("待体验");
					} else {
						holder.expiredLayout.setVisibility(View.VISIBLE);
						holder.statusText.setTextColor(context.getResources()
								.getColor(R.color._797979));
						holder.statusText.setText("已过期");
					}
				} else {// 已使用
					// Used coupons fall through to the evaluation states.
					bindEvaluation(winOrder);// 待评价
				}
			}
		}
	}

	/**
	 * 设置评论按钮详细信息
	 */
	private void bindEvaluation(ProtocolWinOrder.Data.WinOrder winOrder) {
		// Status "3" shows the pending-evaluation layout; other statuses except "4" leave every
		// layout hidden by bindStatus.
		if ("3".equals(winOrder.getStatus())) {// 未评价
			holder.evaluationLayout.setVisibility(View.VISIBLE);
			// With is_experience "1" the questionnaire button is shown and styled by its written
			// state; otherwise it is hidden and only the show-order button is styled.
			if ("1".equals(winOrder.getIs_experience())) {// 有体验问卷
				holder.questionnaireButton.setVisibility(View.VISIBLE);
				// 晒单
				bindShowOrderButton(winOrder);
				// 体验问卷
				bindQuestionnaireButton(winOrder);
			} else {// 没有体验问卷
				holder.questionnaireButton.setVisibility(View.GONE);
				// 晒单
				bindShowOrderButton(winOrder);
			}
			// The prize button in this layout is shown for category "0" only.
			bindPrizeButton(winOrder);
			holder.statusText.setText("待评价");
		} else if ("4".equals(winOrder.getStatus())) {// 已评价
			// Status "4" shows the evaluated layout with its evaluated button disabled.
			holder.evaluationLayout2.setVisibility(View.VISIBLE);
			holder.evaluatedButton.setEnabled(false);
			holder.statusText.setText("已评价");
			// An is_experience value other than "1" or "0" leaves the delete button's visibility
			// as the recycled row had it.
			if ("1".equals(winOrder.getIs_experience())) {// 有体验问卷
				holder.evaluatedDeleteButton.setEnabled(false);
				holder.evaluatedDeleteButton.setVisibility(View.VISIBLE);
			} else if ("0".equals(winOrder.getIs_experience())) {// 没有体验问卷
				holder.evaluatedDeleteButton.setVisibility(View.GONE);
			}
			// Only category "0" orders get the prize or logistics button here, labelled by whether
			// a tracking number exists.
			if ("0".equals(winOrder.getCategory())) {
				holder.prizeButton.setVisibility(View.VISIBLE);
				if (!StringUtil.isEmpty(winOrder.getExpress_no())) {
					holder.prizeButton.setText("查看物流");
				}else {
					holder.prizeButton.setText("查看奖品");
				}
			}else {
				holder.prizeButton.setVisibility(View.GONE);
			}
		}
	}

	//查看奖品
	private void bindPrizeButton(ProtocolWinOrder.Data.WinOrder winOrder) {
		// Category "0" shows the button with a label chosen by the tracking number; any other
		// category hides it.
		if ("0".equals(winOrder.getCategory())) {
			holder.prizeShowButton.setVisibility(View.VISIBLE);
			if (!StringUtil.isEmpty(winOrder.getExpress_no())) {
				holder.prizeShowButton.setText("查看物流");
			}else {
				holder.prizeShowButton.setText("查看奖品");
			}
		}else {
			holder.prizeShowButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 是否晒单
	 */
	private void bindShowOrderButton(ProtocolWinOrder.Data.WinOrder winOrder) {
		// "0" gives an enabled red show-order button, "1" a disabled one marked as done; any other
		// value keeps the recycled row's styling.
		if ("0".equals(winOrder.getIs_show_order())) {
			holder.showOrderButton.setEnabled(true);
			holder.showOrderButton
					.setBackgroundResource(R.drawable.circle_red_button);
			holder.showOrderButton.setText("晒单");
			holder.showOrderButton.setTextColor(context.getResources().getColor(
					R.color.white));
		} else if ("1".equals(winOrder.getIs_show_order())) {
			holder.showOrderButton.setEnabled(false);
			holder.showOrderButton
					.setBackgroundResource(R.drawable.circle_button);
			holder.showOrderButton.setText("已晒单");
			holder.showOrderButton.setTextColor(context.getResources().getColor(
					R.color._f3511d));
		}
	}

	/**
	 * 是否填写体验问卷
	 */
	private void bindQuestionnaireButton(ProtocolWinOrder.Data.WinOrder winOrder) {
		// "0" gives an enabled red questionnaire button, "1" a disabled one marked as filled; any
		// other value keeps the recycled row's styling.
		if ("0".equals(winOrder.getIs_write())) {
			holder.questionnaireButton.setEnabled(true);
			holder.questionnaireButton
					.setBackgroundResource(R.drawable.circle_red_button);
			holder.questionnaireButton.setText("填写问卷");
			holder.questionnaireButton.setTextColor(context.getResources()
					.getColor(R.color.white));
		} else if ("1".equals(winOrder.getIs_write())) {
			holder.questionnaireButton.setEnabled(false);
			holder.questionnaireButton
					.setBackgroundResource(R.drawable.circle_button);
			holder.questionnaireButton.setText("已填写");
			holder.questionnaireButton.setTextColor(context.getResources()
					.getColor(R.color._f3511d));
		}
	}

	/**
	 * 领取接口
	 */
	private void requestReceive(String token, String order_id,
			final String position) {
		// The position arrives as the string split from the dialog message and is parsed only on
		// success.
		Map<String, Object> params = new HashMap<>();
		params.put("token", token);
		params.put("order_id", order_id);
		// The token and order id are signed into a plain-text body; tagging with this adapter
		// groups the call under this tag in OkHttpUtils.
		OkHttpUtils
				.postString()
				.url("https://api.shop.example/v1/order/recive/")
				.tag(this)
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(RequestSigner.sign(context,params))
				.build()
				.execute(
						new FastCallback<ProtocolWinOrder>(new GsonSerializer()) {
							@Override
							public void onResponse(ProtocolWinOrder o, int id) {
								// Delegates to handleResponse, which also hides the loading
								// indicator.
								handleResponse(o, id);
							}

							@Override
							public void onError(Call call, Exception e, int id) {
								// Any transport failure hides the loading indicator and reports
								// the error through the activity.
								activity.dismissLoading();
								NetworkErrorHandler.showNetworkError(id, e.getMessage(),
										activity);
							}

							public void handleResponse(ProtocolWinOrder response,
                                                         int id) {
								activity.dismissLoading();
								if (response != null) {
									// Only code "0" counts as success; other codes are ignored
									// without a message.
									if (response.getCode().equals("0")) {
										try {
											// When fragmentType is 2 the whole list is reloaded
											// through refreshListener, which must have been set by
											// then.
											if (fragmentType == 2) {// 全部
												refreshListener.onRefresh();
											} else {
												// Otherwise the row is marked status "3" in place; a
												// position string that is not a number is caught and
												// the list stays unchanged.
												orders.get(
													Integer.parseInt(position))
													.setStatus("3");
												notifyDataSetChanged();
												ToastUtil.showToast(activity,
														response.getMsg());
											}
										} catch (NumberFormatException e) {
											e.printStackTrace();
										}

									}
								}
							}
						});
	}

	/**
	 * 删除记录
	 */
	private void requestDelete(String token, String order_id,
			final int position) {
		// Removes a record on the server, then from the local list by index.
		Map<String, Object> params = new HashMap<>();
		params.put("token", token);
		params.put("order_id", order_id);
		OkHttpUtils
				.postString()
				.url("https://api.shop.example/v1/order/delete/")
				.tag(this)
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(RequestSigner.sign(context,params))
				.build()
				.execute(
						new FastCallback<ProtocolResultMsg>(new GsonSerializer()) {
							@Override
							public void onResponse(ProtocolResultMsg o, int id) {
								handleResponse(o, id);
							}

							@Override
							public void onError(Call call, Exception e, int id) {
								activity.dismissLoading();
								NetworkErrorHandler.showNetworkError(id, e.getMessage(),
										activity);
							}

							public void handleResponse(ProtocolResultMsg response,
                                                         int id) {
								activity.dismissLoading();
								if (response != null) {
									// The server message is shown for every non-null response, and
									// again after a successful removal.
									ToastUtil.showToast(context, response.getMsg());
									if (response.getCode().equals("0")) {
										// The int parameter selects the index-based remove, so the
										// element at that row is removed, not an element equal to
										// it.
										orders.remove(position);
										notifyDataSetChanged();
										ToastUtil.showToast(context, response.getMsg());
									}
								}
							}
						});
	}

	/**
	 * 提醒发货
	 */
	private void requestRemind(String token, String order_id,
			final int position) {
		// Asks the server to remind the shop, then marks the row as reminded locally.
		Map<String, Object> params = new HashMap<>();
		params.put("token", token);
		params.put("order_id", order_id);
		OkHttpUtils
				.postString()
				.url("https://api.shop.example/v1/order/remind/")
				.tag(this)
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(RequestSigner.sign(context,params))
				.build()
				.execute(
						new FastCallback<ProtocolResultMsg>(new GsonSerializer()) {
							@Override
							public void onResponse(ProtocolResultMsg o, int id) {
								handleResponse(o, id);
							}

							@Override
							public void onError(Call call, Exception e, int id) {
								activity.dismissLoading();
								NetworkErrorHandler.showNetworkError(id, e.getMessage(),
										activity);
							}

							public void handleResponse(ProtocolResultMsg response,
                                                         int id) {
								activity.dismissLoading();
								if (response != null) {
									ToastUtil.showToast(context, response.getMsg());
									if (response.getCode().equals("0")) {
										// Setting is_notify to "1" makes the next bind show the
										// notify button greyed and disabled.
										orders.get(position).setIs_notify("1");
										notifyDataSetChanged();
										ToastUtil.showToast(activity, response.getMsg());
									}
								}
							}
						});
	}
	// 按钮点击处理
	Handler handler = new Handler() {

		// The no-argument Handler uses the looper of the thread that builds the adapter, so
		// construction must happen on a thread with a looper, such as the main thread.
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1457:
				Bundle bundle = msg.getData();
				// The "auth_platform" value must contain a comma; index 0 is the order id and
				// index 1 the row position, e.g. "A17,3" gives order "A17" at row 3.
				String[] getOrderId = bundle.getString("auth_platform").split(
						",");
				requestReceive(app.getToken(), getOrderId[0], getOrderId[1]);
				break;
			case 1:
				// Loading is shown before the delete request; both delete callbacks hide it again.
				activity.showLoading();
				// msg.obj must be an Integer row index, unboxed by the cast, and within the
				// current list size.
				String order_id = orders.get((int) msg.obj).getId();
				requestDelete(app.getToken(), order_id, (int) msg.obj);
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Called after a successful receive when fragmentType is 2; public, so it can also be set
	 * directly instead of through the setter.
	 */
	public OnRefreshListener refreshListener;

	/**
	 * Lets the host reload the whole list instead of the adapter updating one row.
	 */
	public interface OnRefreshListener {
		void onRefresh();// 刷新
	}

	/**
	 * Replaces any listener set before; a null listener is accepted here.
	 */
	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		refreshListener = onRefreshListener;
	}
}
