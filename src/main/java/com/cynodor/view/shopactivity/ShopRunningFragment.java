/*
 * Shows a shop's activities of type "2" in a paging list hosted by a scrollable container. A
 * delayed message requests offset 0 shortly after the fragment is first shown to the user.
 * Scrolling to the end then asks for more rows, starting at the current row count. Both paths call
 * requestActivities, and its callback is the only place rows are appended to classifies, after
 * which the footer is set from the row count and hasNextPage. A loading flag guards load-more
 * against overlapping requests, and onResume fills an empty list once when the "Login" preference
 * reads "1".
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

public class ShopRunningFragment extends ScrollableChild implements ScrollableView,
		LoadMoreListView.OnLoadMoreListener {

	private View rootView;
	private int currentPage = 0;
	private DDApplication app;
	private LoadMoreListView listView;
	private boolean loading;
	private ClassifyServiceAdapter adapter;
	private String shopId;
	/**
	 * Shared by the adapter and the response callback. Its size is the offset sent with each
	 * load-more request.
	 */
	private ArrayList<ProtocolClassifyFilter.Data.Classify> classifies = new ArrayList<>();
	/**
	 * Keeps the first load to one scheduling per fragment instance, until onDestroy resets it.
	 */
	private boolean initialLoadScheduled = false;

	public static ShopRunningFragment newInstance() {
		return new ShopRunningFragment();
	}

	@Override
	public void onCreate(@Nullable Bundle bundle) {
		super.onCreate(bundle);
		if (getArguments() != null) {
			shopId = getArguments().getString("shop_id", "");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated and initViews runs only while rootView is still null. After that,
		// the same view and its loaded rows are returned on each call.
		if (getActivity() == null || rootView != null) {
		} else {
			app = (DDApplication) getActivity().getApplicationContext();
			rootView = inflater.inflate(R.layout.store_running, null);
			initViews();
		}

		// A reused view can still hold its previous parent. Adding it again would throw, so it is
		// removed from that parent first.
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
				TextView goods_description = (TextView) view.findViewById(R.id.goods_description);
				goods_description.setTextColor(getResources().getColor(R.color._999999));
				// Marks the item in the data list so the change is kept when rows are rebound. Its
				// id is then passed to the details screen as "activity_id".
				classifies.get(position).setSeleted(true);
				adapter.notifyDataSetChanged();

				Bundle bundle = new Bundle();
				bundle.putString("activity_id", classifies.get(position).getId());
				BaseFragment.launchActivity(getActivity(), DetailsFragmentActivity.class, bundle);
			}
		});
	}

    Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showLoading();
			requestActivities(app.getToken(), app.getLatitude(), app.getLongitude(), shopId,
					"2", 0);
		}
	};

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && !initialLoadScheduled) {
			// Waits 200 ms before the handler shows the loading indicator and requests offset 0.
			loadHandler.sendEmptyMessageDelayed(0, 200);
			initialLoadScheduled = true;
		}
	}

	@Override
	public void onLoadMore() {
		// Skips the call while a request is pending. For example, with 12 rows held, the next
		// request uses start 12.
		if (!loading) {
			loading = true;
			requestActivities(app.getToken(), app.getLatitude(), app.getLongitude(), shopId,
					"2", classifies.size());
		}
	}

	private void requestActivities(String token, String latitude, String longitude,
			String shop_id, String type, int start) {
		// All six fields are signed together by RequestSigner into the request body.
		Map<String, Object> params = new HashMap<>();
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
						// The retry state is set only when rows are already shown, which means a
						// later page failed rather than the first.
						if (classifies.size() != 0) {
							listView.loadMoreFailed();
						}
						NetworkErrorHandler.showNetworkError(id, e.getMessage(), getActivity());
					}

					public void handleResponse(ProtocolShopActivityList response, int id) {
						dismissLoading();
						if (response != null) {
							try {
								// Rows are added only for code "0". A null response, another code,
								// or an exception while reading the data adds nothing.
								if (response.getCode().equals("0")) {
									classifies.addAll(response.getData().getList());
									adapter.notifyDataSetChanged();
									updateFooterState(response);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Cleared on every response, so load-more can run again even after a
						// failed or empty reply.
						loading = false;
					}
				});
	}

	public void updateFooterState(ProtocolShopActivityList response) {
		// With more than 10 rows, "no more" shows unless hasNextPage is "true", e.g. 15 rows and
		// "false". With 1 to 10 rows, the footer is hidden.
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
		// The tag was set to this fragment in requestActivities, so any list request still in
		// flight is dropped along with the view.
		super.onDestroyView();
		// Cancel all request have same TAG
		OkHttpUtils.getInstance().cancelTag(this);
	}

	@Override
	public void onDestroy() {
		initialLoadScheduled = false;
		super.onDestroy();
	}

	/**
	 * @Description Ensure that the data is refreshed after you log in
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (isVisible()) {
			// The flag is removed after this single check, so one login causes at most one reload,
			// and only when the list is still empty.
			if (LoginPrefs.getString(getActivity(), "Login", "").equals("1")) {
				if (classifies.size() <= 0) {
					requestActivities(app.getToken(), app.getLatitude(), app.getLongitude(), shopId,
							"2", 0);
				}
				LoginPrefs.remove(getActivity(), "Login");
			}
		}
	}
}
