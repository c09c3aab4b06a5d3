/*
 * Shows a paged list of win orders with pull-to-refresh, load-more, and a back-to-top button. The
 * first page is fetched lazily, 200 ms after the fragment first becomes visible. refreshData and
 * onLoadMore both go through requestWinOrders, guarded by the loading flag. The refreshing flag
 * decides whether a response replaces winOrders or is appended to it, and the current list size
 * serves as the paging offset. rootView is cached so the hierarchy is built once, and removeItem
 * and refreshList let the host change the list from outside.
 */
package com.cynodor.view.winorder;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.adapter.WinOrderAdapter;
import com.cynodor.bean.ProtocolWinOrder;
import com.cynodor.cube.CustomPtrHeader;
import com.cynodor.cube.PtrClassicFrameLayout;
import com.cynodor.cube.PtrHandler;
import com.cynodor.cube.PtrFrameLayout;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.AnimationHelper;
import com.cynodor.network.DensityUtils;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.ListEmptyHelper;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.BaseFragment;
import com.cynodor.view.DDApplication;
import com.cynodor.view.activity.WinOrderDetailActivity;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.LoadMoreListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

public class WinnerFragment extends BaseFragment implements LoadMoreListView.ScrollListener, LoadMoreListView.OnLoadMoreListener {

	/**
	 * 界面元素
	 */
	private View rootView;//缓存Fragment view
	private LoadMoreListView listView;
	private WinOrderAdapter adapter;
	private LinearLayout emptyLayout;
	private ImageView emptyImage;

	private DDApplication app;
	/**
	 * Screen height in pixels; onScroll compares the scroll position against twice this value.
	 */
	private int screenHeight;
	private AnimationHelper backTopHelper;
	private Button backTopButton;

	// 下拉刷新视图	
	private PtrClassicFrameLayout refreshLayout;

	/**
	 * service变量
	 */
	private ArrayList<ProtocolWinOrder.Data.WinOrder> winOrders = new ArrayList<>();
	/**
	 * loading blocks overlapping requests; refreshing tells the response handler to clear the list
	 * before adding.
	 */
	private boolean loading, refreshing;
	private String orderType = "1";

	/**
	 * Makes the visibility-triggered first load run only once per fragment instance; onDestroy
	 * resets it.
	 */
	private boolean hintShown = false;

	ClickDebounceListener backTopListener = new ClickDebounceListener() {
		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
				case R.id.back_top: //返回顶部
					listView.setSelection(0);
					break;
				default:
					break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
								Bundle savedInstanceState) {
		// The views are inflated and configured only on the first call; later calls reuse the
		// cached rootView and its state.
		if (getActivity() != null && rootView == null) {
			app = (DDApplication) getActivity().getApplicationContext();
			rootView = inflater.inflate(R.layout.appoint_fragment_already_part, null);
			WindowManager wm = (WindowManager) getActivity().getWindowManager();
			Display display = wm.getDefaultDisplay(); //为获取屏幕宽、高
			screenHeight = display.getHeight();
			backTopHelper = new AnimationHelper();
			initViews();
			setupListView();
		}

		// 复用视图前先从旧的父布局中移除
		ViewGroup parent = (ViewGroup) rootView.getParent();
		// A reused view can still be attached to its previous container, and adding a view that
		// already has a parent throws IllegalStateException.
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}
	/**
	 * 配置listview
	 */
	private void setupListView() {
		adapter = new WinOrderAdapter(getActivity(), winOrders, 1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					TextView item_listview_the_name = (TextView)view.findViewById(R.id.item_listview_the_name);
					// Greys the tapped title at once and marks the order as selected before the
					// adapter redraws.
					item_listview_the_name.setTextColor(getResources().getColor(R.color._999999));

					winOrders.get(position).setSeleted(true);
					adapter.notifyDataSetChanged();

					Bundle bundle = new Bundle();
					bundle.putString("order_id", winOrders.get(position).getId());
					bundle.putInt("order_position", position);
					// The detail screen is started from the host activity with request code 1,
					// receiving the order id and its list position.
					BaseActivity.showActivityForResult(getActivity(), WinOrderDetailActivity.class, bundle, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void initViews() {
		listView = (LoadMoreListView) rootView.findViewById(R.id.winners_layout_load_more_list_view);
		refreshLayout = (PtrClassicFrameLayout) rootView.findViewById(R.id.winners_layout_header_web_view_frame);

		listView.setScrolltopListener(this);
		listView.setOnLoadMoreListener(this);

		CustomPtrHeader header = new CustomPtrHeader(getActivity());
		header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
		header.setPadding(0, DensityUtils.dp2px(getActivity(), 15), 0, DensityUtils.dp2px(getActivity(), 10));
		header.setPtrFrameLayout(refreshLayout);

		refreshLayout.setKeepHeaderWhenRefresh(true);
		refreshLayout.setLoadingMinTime(500);
		refreshLayout.setDurationToCloseHeader(500);
		refreshLayout.setHeaderView(header);
		refreshLayout.addPtrUIHandler(header);

		refreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// A pull is accepted only when checkContentCanBePulledDown allows it for the list.
				return PtrHandler.checkContentCanBePulledDown(frame, listView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				refreshData();
			}
		});

		backTopButton = (Button) rootView.findViewById(R.id.back_top);
		backTopButton.setOnClickListener(backTopListener);

		emptyImage = (ImageView) rootView.findViewById(R.id.image_view);
		emptyLayout = (LinearLayout) rootView.findViewById(R.id.background_layout);
	}

	private void refreshData() {
		if (!loading) {
			// A refresh restarts from offset 0, so any earlier no-more-data state is cleared.
			listView.setNoMoreData(false);
			loading = true;
			refreshing = true;

			requestWinOrders(app.getToken(), "", orderType, "0");
		}
	}

	@Override
	public void onLoadMore() {
		if (!loading) {
			refreshing = false;
			loading = true;
			// The offset is the number of orders already held. With 20 rows, the request asks for
			// start "20".
			requestWinOrders(app.getToken(), "", orderType, winOrders.size() + "");
		}
	}

	/**
	 * Delays the first load so it runs on the main thread after the visibility change, showing the
	 * loading dialog first.
	 */
	Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showLoading();
			refreshData();
		}
	};

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && !hintShown) {
			// Queues the first load 200 ms after the fragment first becomes visible.
			loadHandler.sendEmptyMessageDelayed(0, 200);
			hintShown = true;
		}
	}

	private void requestWinOrders(String token, String category, String type, String start) {
		Map<String, Object> params = new HashMap<>();
		params.put("token", token);
		params.put("category", category);
		params.put("type", type);
		params.put("start", start);

		OkHttpUtils.postString().url("https://api.app.example/v1/user/win/").tag(this).
				mediaType(MediaType.parse("text/plain; charset=utf-8")).
				content(RequestSigner.sign(getActivity(), params)).
				build().
				execute(new FastCallback(new GsonSerializer()) {
					@Override
					public void onResponse(Object response, int id) {
						handleWinOrders((ProtocolWinOrder) response, id);
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						// Clearing loading and closing the header lets the user retry by pulling
						// or scrolling again.
						dismissLoading();
						loading = false;
						refreshLayout.refreshComplete();
						// A load-more failure is reported only when the list already has items.
						if(winOrders.size() > 0) {
							listView.loadMoreFailed();
						}
						ListEmptyHelper.showNoNetworkImage(getActivity(), winOrders, emptyImage, emptyLayout);
						NetworkErrorHandler.showNetworkError(id, e.getMessage(), getActivity());
					}

					public void handleWinOrders(ProtocolWinOrder response, int id) {
						dismissLoading();
						if(response != null && response.getCode().equals("0")) {
							try {
								// A refresh replaces the list; a load-more appends the next page.
								if(refreshing) { winOrders.clear(); }
								winOrders.addAll(response.getData().getList());
								// Receives the server's hasNextPage value together with the
								// no-record image used when the list is empty.
								ListEmptyHelper.updateListState(winOrders, emptyImage, emptyLayout, listView, response.getData().getHasNextPage(),
										getResources().getDrawable(R.mipmap.un_recored));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Runs for every response, including non-"0" codes, so the header always
						// closes and loading is always released.
						adapter.notifyDataSetChanged();
						refreshLayout.refreshComplete();
						loading = false;
					}
				});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels requests tagged with this fragment, so no callback touches views after they are
		// torn down.
		OkHttpUtils.getInstance().cancelTag(this);
	}

	@Override
	public void onDestroy() {
		hintShown = false;
		super.onDestroy();
	}

	@Override
	public void onScroll(int mPrevY, int mCurrentY) {
		// For example, with screenHeight 1920 the button appears once mCurrentY reaches 3840.
		if (mCurrentY >= (2 * screenHeight)) {
			backTopHelper.show(getActivity(), backTopButton);
			backTopButton.setVisibility(View.VISIBLE);
		} else {
			backTopButton.setVisibility(View.GONE);
			backTopHelper.hide(getActivity(), backTopButton);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reacts to the login flag only while the fragment is shown, loading from 0 only if
		// nothing is held yet.
		if(isVisible()) {
			if(LoginPrefs.getString(getActivity(), "Login", "").equals("1")) {
				if(winOrders.size() <= 0) {
					requestWinOrders(app.getToken(), "", orderType, "0");
				}

				LoginPrefs.remove(getActivity(), "Login");
			}
		}
	}

	public void removeItem(int position) {
		// Skips removal on an empty list; a non-empty list still needs position to be in range.
		if (winOrders.size() > 0) {
			winOrders.remove(position);
			adapter.notifyDataSetChanged();
		}
	}

	public void refreshList() {
		if(refreshLayout != null) {
			// Waits 150 ms before autoRefresh(true), which starts the pull-to-refresh flow and so
			// reaches refreshData through onRefreshBegin.
			refreshLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshLayout.autoRefresh(true);
				}
			}, 150);
		}
	}
}
