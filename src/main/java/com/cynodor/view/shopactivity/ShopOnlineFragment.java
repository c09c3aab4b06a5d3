/*
 * Shows a shop's activities of type "1" in a paging list inside a scrollable container. The first
 * page is requested 200 ms after the fragment first becomes visible. Later pages come from the
 * list's load-more callback, each starting at an offset equal to the number of rows already held.
 * Every request goes through requestActivities, whose callback appends rows to the shared
 * classifies list that the adapter draws from and then sets the footer. The loading flag keeps
 * load-more from starting a second request while one is pending, and onResume refetches an empty
 * list when the "Login" preference reads "1".
 */
package com.cynodor.view.shopactivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.adapter.ClassifyServiceAdapter;
import com.cynodor.bean.ProtocolClassifyFilter;
import com.cynodor.bean.ProtocolShopActivityList;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.request.RequestSigner;
import com.cynodor.scrollablelayout.ui.base.ScrollableChild;
import com.cynodor.scrollablelayout.scrollablelayoutlib.helper.ScrollableView;
import com.cynodor.view.BaseFragment;
import com.cynodor.view.DDApplication;
import com.cynodor.view.activity.DetailsFragmentActivity;
import com.cynodor.view.widget.LoadMoreListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

public class ShopOnlineFragment extends ScrollableChild implements ScrollableView, LoadMoreListView.OnLoadMoreListener {

	private View rootView;
	private int currentPage = 0;
	private DDApplication app;
	private LoadMoreListView listView;
	private boolean loading;
	private ClassifyServiceAdapter adapter;
	private String shopId;
	/**
	 * Rows backing the adapter. Only successful responses append to it, so its size also serves as
	 * the next request's offset.
	 */
	private ArrayList<ProtocolClassifyFilter.Data.Classify> classifies = new ArrayList<>();
	/**
	 * Set once the delayed first load is queued, so later visibility changes don't queue it again.
	 * onDestroy clears it.
	 */
	private boolean initialLoadScheduled = false;
	public static ShopOnlineFragment newInstance() {
		return new ShopOnlineFragment();
	}

	@Override
	public void onCreate(@Nullable Bundle bundle) {
		super.onCreate(bundle);
		if (getArguments() != null) {
			shopId = getArguments().getString("shop_id", "");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view built earlier is reused as it is, keeping its list and loaded rows, so inflating
		// and wiring happen only once per view.
		if (getActivity() == null || rootView != null) {
		} else {
			
			app = (DDApplication) getActivity().getApplicationContext();
			rootView = inflater.inflate(R.layout.store_online, null);
			initViews();
		}
		// The kept view may still be attached to its old parent. Returning an attached view would
		// make the framework throw when it adds the view again, so it is detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	private void initViews() {
		listView = (LoadMoreListView) rootView.findViewById(R.id.load_more_list_view);
		listView.setOnLoadMoreListener(this);
		adapter = new ClassifyServiceAdapter(getActivity(), classifies, false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					TextView goods_description = (TextView) view.findViewById(R.id.goods_description);
					goods_description.setTextColor(getResources().getColor(R.color._999999));
					// The flag is set on the item itself, not just on the recycled row view, so it
					// survives the redraw. The item's id then goes to the details screen as
					// "activity_id".
					classifies.get(position).setSeleted(true);
					adapter.notifyDataSetChanged();
					Bundle bundle = new Bundle();
					bundle.putString("activity_id", classifies.get(position).getId());
					BaseFragment.launchActivity(getActivity(), DetailsFragmentActivity.class, bundle);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * The first load always starts at offset 0 and shows the loading indicator; later pages go
	 * through onLoadMore.
	 */
	Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showLoading();
			requestActivities(app.getToken(), app.getLatitude(), app.getLongitude(), shopId,
					"1", 0);
		}
	};

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && !initialLoadScheduled) {
			// The delay is in milliseconds. The message handler then shows the loading indicator
			// and asks for offset 0.
			loadHandler.sendEmptyMessageDelayed(0, 200);
			initialLoadScheduled = true;
		}
	}

	@Override
	public void onLoadMore() {
		// start is the number of rows held so far. For example, with 20 rows loaded, start is 20.
		if (!loading) {
			loading = true;
			requestActivities(app.getToken(), app.getLatitude(), app.getLongitude(), shopId,
					"1", classifies.size());
		}

	}

	private void requestActivities(String token, String latitude, String longitude,
			String shop_id, String type, int start) {
		// Every field goes into the map, and RequestSigner turns the map into the plain-text body.
		// start is an Integer, while the rest are strings.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("latitude", latitude);
		params.put("longitude", longitude);
		params.put("shop_id", shop_id);
		params.put("type", type);
		params.put("start", start);

		OkHttpUtils
		.postString()
		.url("https://api.storefront.example/v1/shop/activity/list/")
		.tag(this)
		.mediaType(MediaType.parse("text/plain; charset=utf-8"))
		.content(
				RequestSigner.sign(getActivity(), params))
				.build()
				.execute(new FastCallback<ProtocolShopActivityList>(new GsonSerializer()) {

					@Override
					public void onResponse(ProtocolShopActivityList o, int i) {
						handleResponse(o, i);
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						dismissLoading();
						loading = false;
						// With no rows there is nothing to show a retry footer under, so only a
						// failure on a later page marks load-more as failed.
						if (classifies.size() != 0) {
							listView.loadMoreFailed();
						}
						NetworkErrorHandler.showNetworkError(id, e.getMessage(), getActivity());
					}

					public void handleResponse(ProtocolShopActivityList response, int id) {
						dismissLoading();
						if (response != null) {
							try {
								// Only code "0" appends rows. Any other code, a null response, or
								// an exception from missing data leaves the list unchanged, but
								// loading is still cleared below.
								if (response.getCode().equals("0")) {
									classifies.addAll(response.getData().getList());
									adapter.notifyDataSetChanged();
									updateFooterState(response);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						loading = false;
					}
				});
	}

	public void updateFooterState(ProtocolShopActivityList response) {
		// 0 rows shows the empty view. More than 10 rows shows "no more" only when hasNextPage is
		// not "true". 1 to 10 rows hides the footer, e.g. 8 rows.
		if (classifies.size() == 0) {
			listView.setFooterHidden(true);
		} else if (classifies.size() > 10) {
			listView.setFooterHidden(false);
			if (!response.getData().getHasNextPage().equals("true")) {
				listView.setNoMoreData(true);
			}
		} else {
			listView.setFooterHidden(true);
		}

	}

	@Override
	public View getScrollableView() {
		return listView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancel all request have same TAG
		OkHttpUtils.getInstance().cancelTag(this);
	}

	@Override
	public void onDestroy() {
		initialLoadScheduled = false;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only a fragment that is currently shown reacts. The "Login" flag is removed after one
		// check, so it causes at most one refetch, and only when no rows have loaded yet.
		if (isVisible()) {
			if (LoginPrefs.getString(getActivity(), "Login", "").equals("1")) {
				if (classifies.size() <= 0) {
					requestActivities(app.getToken(), app.getLatitude(), app.getLongitude(), shopId,
							"1", 0);
				}
				LoginPrefs.remove(getActivity(), "Login");
			}
		}
	}
}
