/*
 * Shows the user's followed shops in a pull-to-refresh list that pages in more rows at the bottom
 * and lets a swipe action unfollow a shop. A manual pull, the delayed automatic refresh and
 * returning from a shop page all go through refreshData. refreshData and onLoadMore share the
 * loading and refreshing flags and then call requestShops, which sends a start offset. Its
 * callback either replaces or extends the shared shops list that backs the adapter, then updates
 * the empty-state views. An unfollow request removes the swiped row only after the server answers
 * with code "0". Every request is tagged with the activity so onDestroy can cancel it.
 */
package com.cynodor.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.adapter.FollowShopAdapter;
import com.cynodor.request.RequestSigner;
import com.cynodor.bean.ProtocolFoliowShop;
import com.cynodor.bean.ProtocolResultMsg;
import com.cynodor.cube.CustomPtrHeader;
import com.cynodor.cube.PtrFrameLayout;
import com.cynodor.cube.PtrHandler;
import com.cynodor.network.AnimationHelper;
import com.cynodor.network.DensityUtils;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.ListEmptyHelper;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.swipemenulistviews.SwipeMenuCreator;
import com.cynodor.swipemenulistviews.SwipeMenu;
import com.cynodor.swipemenulistviews.SwipeMenuItem;
import com.cynodor.swipemenulistviews.SwipeMenuListView;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.SwipeMenuLoadMoreListView;
import com.cynodor.view.widget.TouchEventPtrFrameLayout;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * 已关注店铺界面列表
 */
public class ConcernedStoreActivity extends BaseActivity implements SwipeMenuLoadMoreListView.LoadMoreListener,
		SwipeMenuLoadMoreListView.ScrolltopListener {

	private TouchEventPtrFrameLayout refreshLayout;
	private SwipeMenuLoadMoreListView listView;
	private FollowShopAdapter adapter;
	/**
	 * Single list shared by the adapter, the paging offset and the unfollow handler; rows are
	 * looked up by their list position, so the adapter and this list must stay in the same order.
	 */
	private ArrayList<ProtocolFoliowShop.Data.FollowShop> shops = new ArrayList<ProtocolFoliowShop.Data.FollowShop>();
	private Button backToTopButton;
	private ImageView backButton;
	private TextView titleView;
	/**
	 * Display height in pixels, used by onScrolled: the back-to-top button appears once the scroll
	 * reaches twice this height.
	 */
	private int screenHeight;
	private AnimationHelper scrollHelper;
	/**
	 * loading blocks a second page request while one is pending; refreshing tells the response
	 * handler to clear the list before adding rows.
	 */
	private boolean refreshing, loading;
	private DDApplication app;
	private ImageView emptyImage;
	private LinearLayout emptyLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attention_store);
		WindowManager wm = this.getWindowManager();
		Display d = wm.getDefaultDisplay();
		// getHeight on the default display gives the full height in pixels; it is read once here
		// and not updated on rotation.
		screenHeight = d.getHeight();
		scrollHelper = new AnimationHelper();

		initViews();

		// The 150 ms delay lets the layout settle before autoRefresh starts the first load through
		// the same header path a manual pull uses.
		refreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshLayout.autoRefresh(true);
			}
		}, 150);

	}

	private void initViews() {
		app = (DDApplication) this.getApplication();
		refreshLayout = (TouchEventPtrFrameLayout) findViewById(R.id.rotate_header_web_view_frame);
		listView = (SwipeMenuLoadMoreListView) findViewById(R.id.swipe_load_more_list_view);
		refreshLayout.setPullToRefresh(true);
		listView.setScrolltopListener(this);
		

		// step 1. create a SwipeMenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				createDeleteItem(menu);
			}
		};

		final CustomPtrHeader header = new CustomPtrHeader(this);
		header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
		header.setPadding(0,
				DensityUtils.dp2px(this, 15), 0,
				DensityUtils.dp2px(this, 10));
		header.setPtrFrameLayout(refreshLayout);

		refreshLayout.setPullToRefresh(true);
		// Keeps the refreshing header visible for at least 500 ms, even when the response arrives
		// sooner.
		refreshLayout.setLoadingMinTime(500);
		refreshLayout.setDurationToCloseHeader(500);
		refreshLayout.setHeaderView(header);
		refreshLayout.addPtrUIHandler(header);
		// Pulling is allowed only when the list itself can be pulled down, so a pull in the middle
		// of the list scrolls instead of refreshing.
		refreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				return PtrHandler.checkContentCanBePulledDown(frame, listView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				refreshData();
			}
		});

		backToTopButton = (Button) findViewById(R.id.back_top);
		backButton = (ImageView) findViewById(R.id.back);
		emptyImage = (ImageView) findViewById(R.id.image_view);
		emptyLayout = (LinearLayout) findViewById(R.id.background_layout);
		backButton.setOnClickListener(clickListener);

		titleView = (TextView) findViewById(R.id.title_center);
		titleView.setText(R.string.attention_store);
		adapter = new FollowShopAdapter(this, shops);
		listView.setAdapter(adapter);
		listView.setMenuCreator(creator);
		listView.setScrolltopListener(this);
		listView.setOnLoadMoreListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos,
					long arg3) {
				// Greys the tapped shop name, marks the row as selected, and opens the shop with
				// request code 10. A RESULT_OK from that screen triggers a refresh in
				// onActivityResult. Any failure, such as a stale position, is only printed.
				try {

					TextView shop_name = (TextView) view
							.findViewById(R.id.shop_name);
					shop_name.setTextColor(getResources().getColor(
							R.color._999999));
					shops.get(pos).setSeleted(true);
					adapter.notifyDataSetChanged();

					Bundle bundle = new Bundle();
					bundle.putString("shop_id", shops.get(pos).getShop_id());
					showActivityForResult(ConcernedStoreActivity.this,
							StoreActivity.class, bundle, 10);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// step 2. listener item click event
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				showLoading();
				// Type "0" is sent with the shop id; the position is passed along so the success
				// callback knows which row to remove.
				requestUnfollow(
						app.getToken(),
						shops.get(position).getShop_id(),
						"0", position);
			}
		});

		backToTopButton.setOnClickListener(clickListener);

	}

	/**
	 * 设置删除按钮
	 * 
	 * @param menu
	 */
	private void createDeleteItem(SwipeMenu menu) {
		// create the cancel-follow item
		SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
		// set item background
		deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
		// set item width
		deleteItem.setWidth(dpToPx(80));
		// set item title
		deleteItem
				.setTitle(getResources().getString(R.string.cancel_concerned));
		// set item title fontsize
		deleteItem.setTitleSize(13);
		// set item title font color
		deleteItem.setTitleColor(Color.WHITE);

		// Width is 80 dp converted to pixels by dpToPx, so the swipe area keeps the same physical
		// size on every screen density.
		menu.addMenuItem(deleteItem);
	}

	/**
	 * Ignored while a request is pending. It resets the list's finished state so paging can fire
	 * again after an earlier last page, and it asks for offset 0.
	 */
	private void refreshData() {
		if (!loading) {
			listView.setLoadingFinished(false);
			loading = true;
			refreshing = true;
			requestShops(app.getToken(), 0);
		}
	}

	@Override
	public void onLoadMore() {
		// The offset is the count already shown: with 20 shops loaded, the next request sends
		// start=20 and the response is appended.
		if (!loading) {
			refreshing = false;
			loading = true;
			requestShops(app.getToken(), shops.size());
		}
	}

	/**
	 * Shared by the back arrow and the back-to-top button; it dispatches on the view id.
	 */
	ClickDebounceListener clickListener = new ClickDebounceListener() {

		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
			case R.id.back_top:
				listView.setSelection(0);
				break;
			case R.id.back:
				exit();
				break;
			}
		}
	};

	/**
	 * Builds the token and start parameters, signs them with RequestSigner, and posts the result
	 * as a plain-text body. The activity tag lets onDestroy cancel the call.
	 */
	private void requestShops(String token, int shopListSize) {

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("token", token);
		parameters.put("start", shopListSize);
		OkHttpUtils.postString().tag(this)
				.url("https://api.shop.example/v1/user/follow/shop/")
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(RequestSigner.sign(this, parameters)).build()
				.execute(new FastCallback(new GsonSerializer()) {

					@Override
					public void onResponse(Object object, int id) {
						handleResponse((ProtocolFoliowShop) object, id);
					}

					@Override
					public void onError(Call call, Exception arg1, int id) {
						// Clearing loading first lets the next pull or scroll try again. The list
						// footer shows the error only when rows already exist.
						loading = false;
						refreshLayout.refreshComplete();// 取消刷新
						if (shops.size() > 0) {
							listView.showNetworkError();
						}
						ListEmptyHelper.showNoNetworkImage(
								ConcernedStoreActivity.this, shops,
								emptyImage, emptyLayout); 
						NetworkErrorHandler.showNetworkError(id,
								arg1.getMessage(), ConcernedStoreActivity.this);
					}

					private void handleResponse(
							ProtocolFoliowShop response, int id) {
						// Only code "0" changes the data. A refresh replaces the rows, a page load
						// appends them, and hasNextPage from the response decides the list's
						// paging state.
						if (response != null && response.getCode().equals("0")) {

							if (refreshing) {
								shops.clear();
							}
							shops.addAll(response.getData().getList());
							ListEmptyHelper.updateSwipeListState(shops, emptyImage, emptyLayout, 
									listView, response.getData().getHasNextPage(), getResources().getDrawable(R.mipmap.un_shop));

						} 
						
						// Runs on success, on a non-zero code and on a null response alike, so the
						// header always closes and the loading flag is always released.
						adapter.notifyDataSetChanged();
						refreshLayout.refreshComplete();// 取消刷新
						loading = false;
					}
				});
	}

	/**
	 * Sends the signed token, shop_id and type to the follow endpoint. The loading dialog shown by
	 * the caller is dismissed in both callbacks.
	 */
	private void requestUnfollow(String token, String shop_id, String type,
			final int pos) {

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("token", token);
		parameters.put("shop_id", shop_id);
		parameters.put("type", type);
		OkHttpUtils.postString().tag(this)
				.url("https://api.shop.example/v1/shop/follow/")
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(RequestSigner.sign(this, parameters)).build()
				.execute(new FastCallback(new GsonSerializer()) {
					@Override
					public void onResponse(Object object, int id) {
						handleResponse((ProtocolResultMsg) object, id);
					}
					
					@Override
					public void onError(Call arg0, Exception arg1, int id) {
						dismissLoading();
					}

					public void handleResponse(ProtocolResultMsg response, int id) {

						dismissLoading();
						if (response != null) {
							ToastUtil.showToast(ConcernedStoreActivity.this,
									response.getMsg());
							if (response.getCode().equals("0")) {
								// Removes by index pos, so the list must not have been reloaded
								// between the swipe and this response. Setting the adapter again
								// redraws the rows and closes the open swipe menu.
								shops.remove(pos);
								listView.setAdapter(adapter);
								adapter.notifyDataSetChanged();
								// hasNextPage is passed as "false" because removing a row never
								// uncovers further pages.
								ListEmptyHelper.updateSwipeListState(shops, emptyImage, emptyLayout, 
										listView,  "false", getResources().getDrawable(R.mipmap.un_shop));
							}
						}
					}

				});

	}

	/**
	 * TypedValue scales by the screen density: 80 dp at density 2.0 gives 160 px, truncated to an
	 * int.
	 */
	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels every request tagged with this activity, so no callback touches views after
		// destruction.
		OkHttpUtils.getInstance().cancelTag(this);

	}

	@Override
	public void onScrolled(int scrollheight, int scrollheight2) {
		// With a 1920 px screen, the button shows once scrollheight2 reaches 3840 and hides below
		// that.
		if (scrollheight2 >= screenHeight * 2) {
			scrollHelper.show(this, backToTopButton);
			backToTopButton.setVisibility(View.VISIBLE);
		} else {
			backToTopButton.setVisibility(View.GONE);
			scrollHelper.hide(this, backToTopButton);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the stored "Login" value is "1", an empty list is reloaded from offset 0. The flag
		// is then removed so this happens only once.
		if (LoginPrefs.getString(this, "Login", "").equals("1")) {
			if (shops.size() <= 0) {
				requestShops(app.getToken(), 0);
			}
			LoginPrefs.remove(this, "Login");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK, including the one from the shop page opened with code 10, starts the same
		// delayed auto refresh used on create.
		if(resultCode==BaseActivity.RESULT_OK){
			refreshLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshLayout.autoRefresh(true);
				}
			}, 150);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
