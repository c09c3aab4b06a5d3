/*
 * Shows followed shops with avatar, name and a follow button, and sends a follow request when the
 * button is clicked. getView binds each FocusList.Data.Focus through a FocusViewHolder, and
 * updateConcernButton styles the button from the is_follow value. followShop posts a signed
 * request; on code "0" it marks the item followed, refreshes the rows and sets the public changed
 * flag. The click stores the context as a BaseActivity in the activity field, and followShop's
 * callbacks later use that field to hide the loading indicator, so the context must be a
 * BaseActivity.
 */
package com.cynodor.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.bean.FocusList;
import com.cynodor.bean.ProtocolResultMsg;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.CircleImageView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

public class FocusAdapter extends BaseAdapter {
	/**
	 * The initializer is replaced by the constructor argument; a null argument makes getCount
	 * throw.
	 */
	private List<FocusList.Data.Focus> focusList = new ArrayList<>();

	private Context context;
	/**
	 * Set to true after a successful follow so callers can tell that the data changed; nothing
	 * here resets it.
	 */
	public boolean changed = false;
	/**
	 * Static and shared by every instance, so setting it once changes avatar loading for all
	 * adapters.
	 */
	public static String imageBaseUrl = "";
	private DDApplication app;

	private BaseActivity activity;

	public FocusAdapter(Context context,
			List<FocusList.Data.Focus> focus_list) {
		this.context = context;
		this.focusList = focus_list;
		// The context must be an Activity; otherwise this cast throws at construction.
		app = (DDApplication) ((Activity) context).getApplication();
	}
	
	@Override
	public int getCount() {
		return this.focusList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return this.focusList.size();
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		FocusViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.slide_user_conner, null);

			holder = new FocusViewHolder();
			/*
			 * 头像
			 */
			holder.avatarImage = ((CircleImageView) convertView
					.findViewById(R.id.networkImageView));
			/* 昵称 */
			holder.nickNameText = ((TextView) convertView
					.findViewById(R.id.nickName));
			/* 关注 */
			holder.concernButton = ((TextView) convertView
					.findViewById(R.id.concern));
			convertView.setTag(holder);
		} else {
			holder = ((FocusViewHolder) convertView.getTag());
		}

		try {
			final FocusList.Data.Focus focus = focusList.get(position);

			holder.concernButton.setTag(position);

			holder.nickNameText.setText(focus.getBusiness_name());

			String following = focus.getIs_follow();

			// Called on every bind so a recycled row never keeps the button state of its previous
			// item.
			updateConcernButton(holder.concernButton, following, position);

			// Full URLs are loaded as they are. Relative paths get the base URL prefixed.
			String avatarPath = focus.getHead_img_little();
			if (!StringUtil.isEmpty(avatarPath) && !StringUtil.isHttpUrl(avatarPath)) {
				avatarPath = imageBaseUrl + avatarPath;
			}

			Glide.with(context)
					.load(avatarPath)
					.dontAnimate().placeholder(R.mipmap.head_icon)
					.into(holder.avatarImage);

			/*
			 * 点击关注
			 */
			holder.concernButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				    // The cast happens at click time, and the field stays set for followShop's
				    // callbacks.
				    activity = (BaseActivity) context;
					activity.showLoading();
					// This click always sends type "1", which followShop passes on as the type
					// field.
					followShop(app.getToken(), focus.getId(), "1", position);

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/*
	 * 关注按钮的状态
	 */
	private void updateConcernButton(TextView button,
			String followState, int position) {
		// A null or empty follow value is shown as not followed.
		// "1" means already followed. The button is disabled so a second follow cannot be
		// sent.
		if ("1".equals(followState)) {
			button
					.setBackgroundResource(R.drawable.circle_button);
			button.setTextColor(context.getResources()
					.getColorStateList(R.color._f3511d));
			button.setText(context.getResources().getString(
					R.string.ready_concern));
			button.setEnabled(false);
		} else {
			button
					.setBackgroundResource(R.drawable.circle_red_button);
			button.setTextColor(context.getResources()
					.getColorStateList(R.color.white));
			button.setText(context.getResources().getString(
					R.string.user_concern));
			button.setEnabled(true);
		}
	}

	/*
	 * 商店关注/取消关注
	 */
	private void followShop(String token, String shop_id, String type,
			final int position) {
		// The token, shop_id and type map is turned into the request body by RequestSigner.sign
		// and sent as text/plain.
		Map<String, Object> map = new HashMap<>();
		map.put("token", token);
		map.put("shop_id", shop_id);
		map.put("type", type);
		OkHttpUtils
				.postString()
				.tag(this)
				.url("https://api.shop.example/v1/shop/follow/")
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(RequestSigner.sign(context, map))
				.build().execute(new FastCallback<ProtocolResultMsg>(new GsonSerializer()) {
			@Override
			public void onResponse(ProtocolResultMsg protocolResultMsg, int id) {
				// The loading indicator is hidden first in both the success and error callbacks.
				activity.dismissLoading();
				if ((protocolResultMsg != null)) {
					ToastUtil.showToast(context,protocolResultMsg.getMsg());
					// On code "0" the row at the captured position is marked followed, and
					// notifyDataSetChanged rebinds it so updateConcernButton shows the disabled
					// followed state.
					if (protocolResultMsg.getCode().equals("0")) {
						focusList.get(position).setIs_follow("1");
						notifyDataSetChanged();
						changed = true;
					}
				}
			}
			@Override
			public void onError(Call call, Exception e, int i) {
				// On a network error only the loading indicator is hidden; there is no toast and
				// the item stays unfollowed.
				activity.dismissLoading();
			}
		});
	}

	private final class FocusViewHolder {
		/*
		 * 头像
		 */
		private CircleImageView avatarImage;
		/* 昵称 */
		private TextView nickNameText;
		/* 关注 */
		private TextView concernButton;

	}

}
