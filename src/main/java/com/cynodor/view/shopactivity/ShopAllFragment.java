/*
 * Shows a shop's activities of type "0" as a paged list inside a scrollable parent layout. The
 * shop id comes from the "shop_id" argument read in onCreate. The first load runs through
 * refreshHandler 200 ms after the fragment first becomes visible, and onLoadMore asks for more
 * using the current list size as the start offset. Every successful response is appended, never
 * replacing earlier rows, and updateFooter then sets the footer from the row count and
 * hasNextPage. onResume reads and removes the shared "Login" preference flag, as the other list
 * fragments do.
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
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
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

/**
 * Exposes its list through getScrollableView to the enclosing scrollable layout and receives
 * load-more callbacks from the list.
 */
public class ShopAllFragment extends ScrollableChild implements ScrollableView,
		LoadMoreListView.OnLoadMoreListener {
	/**
	 * Inflated once and reused by every later onCreateView call, so loaded rows survive view
	 * recreation.
	 */
	private View contentView;
	private DDApplication app;
	private LoadMoreListView listView;
	/**
	 * Guards only onLoadMore: the first-page requests from refreshHandler and onResume do not set
	 * it, but every callback clears it.
	 */
	private boolean loadingInProgress;
	private ClassifyServiceAdapter adapter;
	/**
	 * Backing list shared with the adapter; its size is both the next start offset and the input
	 * to updateFooter.
	 */
	private ArrayList<ProtocolClassifyFilter.Data.Classify> activityList = new ArrayList<>();
	private boolean visibleHintSent = false;
	/**
	 * Stays null when no arguments were supplied; an argument bundle without the key gives an
	 * empty string.
	 */
	private String shopId;
	private int offset = 0;

	/**
	 * Sets no arguments, so shopId stays null unless the caller adds a "shop_id" entry with
	 * setArguments before onCreate runs.
	 */
	public static ShopAllFragment newInstance() {
		return new ShopAllFragment();
	}

	@Override
	public void onCreate(@Nullable Bundle bundle) {
		super.onCreate(bundle);
		if (getArguments() != null)
			shopId = getArguments().getString("shop_id", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Views are built only on the first call while attached; the detach step below handles the
		// cached view still sitting in an old container.
		if (getActivity() != null && contentView == null) {
			app = (DDApplication) getActivity().getApplicationContext();
			contentView = inflater.inflate(R.layout.store_all, null);
			initViews();
		}

		ViewGroup parent = (ViewGroup) contentView.getParent();
		if (parent != null)
			parent.removeView(contentView);
		return contentView;
	}

	private void initViews() {
		listView = (LoadMoreListView) contentView
				.findViewById(R.id.load_more_list_view);
		adapter = new ClassifyServiceAdapter(getActivity(), activityList, false);
		listView.setAdapter(adapter);
		listView.setOnLoadMoreListener(this);
		// Greys the tapped row's description, marks the item as selected and refreshes the
		// adapter, then opens the details screen with the item's id; exceptions are printed and
		// the tap is ignored.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				try {
					TextView goods_description = (TextView) view
							.findViewById(R.id.goods_description);
					goods_description.setTextColor(getResources().getColor(
							R.color._999999));
					activityList.get(i).setSeleted(true);
					adapter.notifyDataSetChanged();
					Bundle bundle = new Bundle();
					bundle.putString("activity_id",
							activityList.get(i).getId());
					BaseFragment.launchActivity(getActivity(),
							DetailsFragmentActivity.class, bundle);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Only the first visible hint since creation, or since the last onDestroy, schedules the
		// delayed first load.
		if (isVisibleToUser && !visibleHintSent) {
			refreshHandler.sendEmptyMessageDelayed(0, 200);
			visibleHintSent = true;
		}
	}

	/**
	 * Shows the loading indicator, which both callbacks dismiss, then requests start 0; latitude
	 * is passed before longitude to match requestActivities' parameter order.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showLoading();
			requestActivities(app.getToken(), app.getLatitude(),
					app.getLongitude(), shopId, "0", 0);
		}
	};

	/**
	 * Asks for the rows after those already loaded; for example, with 12 rows loaded, start is 12.
	 */
	@Override
	public void onLoadMore() {
		if (!loadingInProgress) {
			loadingInProgress = true;
			requestActivities(app.getToken(), app.getLatitude(),
					app.getLongitude(), shopId, "0", activityList.size());
		}
	}

	/**
	 * Puts start into the map as an int, unlike the string parameters, then posts the signed map
	 * as text/plain tagged with this fragment for cancellation.
	 */
	private void requestActivities(String token, String latitude,
			String longitude, String shop_id, String type, int start) {
		Map<String, Object> params = new HashMap<>();
		params.put("token", token);
		params.put("latitude", latitude);
		params.put("longitude", longitude);
		params.put("shop_id", shop_id);
		params.put("type", type);
		params.put("start", start);

		OkHttpUtils.postString()
				.url("https://api.service.example/v1/shop/activity/list/")
				.tag(this)
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(RequestSigner.sign(getActivity(), params)).build()
				.execute(new FastCallback(new GsonSerializer()) {

					@Override
					public void onResponse(Object result, int id) {
						handleResponse((ProtocolShopActivityList) result, id);
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						// Clears the guard so onLoadMore can retry; the footer is only marked
						// failed when rows are already shown.
						dismissLoading();
						loadingInProgress = false;
						if (activityList.size() != 0)
							listView.loadMoreFailed();
						NetworkErrorHandler.showNetworkError(id,
								e.getMessage(), getActivity());
					}

					public void handleResponse(
							ProtocolShopActivityList response, int id) {
						dismissLoading();
						// Rows are added only for code "0"; any exception from the payload is
						// printed instead of propagated.
						if (response != null) {
							try {
								if (response.getCode().equals("0")) {
									activityList.addAll(response.getData()
											.getList());
									adapter.notifyDataSetChanged();
									updateFooter(response);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Reset for every response, including failure codes, so onLoadMore is not
						// blocked afterwards.
						loadingInProgress = false;
					}
				});
	}

	/**
	 * Hides the footer for zero rows and for up to 10 rows. From 11 rows on, it shows the footer
	 * and marks no more data unless hasNextPage is exactly "true"; for example, 15 rows with
	 * "false" show the footer in its no-more-data state.
	 */
	public void updateFooter(ProtocolShopActivityList response) {
		if (activityList.size() == 0) {
			listView.setFooterHidden(true);
		} else if (activityList.size() > 10) {
			listView.setFooterHidden(false);
			if (!response.getData().getHasNextPage()
					.equals("true"))
				listView.setNoMoreData(true); // no further pages to load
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
		// Cancels requests tagged with this fragment when the view goes away.
		OkHttpUtils.getInstance().cancelTag(this);
	}

	@Override
	public void onDestroy() {
		// Clearing the flag lets a later visible hint on this instance schedule the first load
		// again.
		visibleHintSent = false;

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A "Login" preference of "1" reloads from start 0 only if nothing is loaded yet. The
		// request skips showLoading and the guard flag, and the preference is removed either way.
		if (isVisible()
				&& LoginPrefs.getString(getActivity(),
						"Login", "").equals("1")) {
			if (activityList.size() <= 0)
				requestActivities(app.getToken(), app.getLatitude(),
						app.getLongitude(), shopId, "0", 0);
			LoginPrefs.remove(getActivity(),
					"Login");
		}
	}
}
