/*
 * Shows a paged list of items fetched from a signed POST endpoint, with pull-to-refresh, loading
 * of further pages as the list scrolls, and a back-to-top button. The first time the fragment
 * becomes visible, refreshHandler starts an automatic pull-to-refresh, and its onRefreshBegin
 * calls loadFirstPage; onLoadMore asks for the next page, using the current list size as the start
 * offset. Both paths go through requestList and are guarded by the shared loadingInProgress flag.
 * The refreshing flag decides whether a successful response replaces classifyList or is appended
 * to it. onResume also reads and removes the "Login" preference flag, which the two shop fragments
 * check the same way, so whichever visible fragment resumes first consumes it.
 */
package com.cynodor.view.ready.announced;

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
import com.cynodor.adapter.ClassifyAdapter2;
import com.cynodor.bean.ProtocolClassifyFilter;
import com.cynodor.bean.ProtocolShopActivityList;
import com.cynodor.cube.CustomPtrHeader;
import com.cynodor.cube.PtrClassicFrameLayout;
import com.cynodor.cube.PtrFrameLayout;
import com.cynodor.cube.PtrHandler;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.AnimationHelper;
import com.cynodor.network.DensityUtils;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.ListEmptyHelper;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.scrollablelayout.scrollablelayoutlib.helper.ScrollableView;
import com.cynodor.view.BaseFragment;
import com.cynodor.view.DDApplication;
import com.cynodor.view.activity.DetailsFragmentActivity;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.LoadMoreListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * Acts as its own load-more and scroll listener for the list view, and hands the list to an
 * enclosing scrollable layout through getScrollableView.
 */
public class UserPartFragment extends BaseFragment implements ScrollableView,
		LoadMoreListView.OnLoadMoreListener, LoadMoreListView.ScrollListener {
	/**
	 * Inflated once and kept; later onCreateView calls return the same view, so the list, adapter
	 * and loaded rows survive the view being destroyed and recreated.
	 */
	private View fragmentView;
	private DDApplication app;
	private LoadMoreListView listView;
	/**
	 * Set just before loadFirstPage or onLoadMore sends a request, and cleared in both the
	 * response and error callbacks; while it is true, those two methods do nothing.
	 */
	private boolean loadingInProgress;
	/**
	 * True for a first-page load and false for a next-page load; handleResponse clears
	 * classifyList before adding new rows only when it is true.
	 */
	private boolean refreshing;
	private PtrClassicFrameLayout ptrFrame;
	private int screenHeight;
	private AnimationHelper scrollTopHelper;
	private Button backTopButton;
	private ClassifyAdapter2 adapter;
	private ImageView imageView;
	private LinearLayout backgroundLayout;
	private int offset = 0;
	/**
	 * Backing list shared with the adapter; its size is the start offset of the next page, and it
	 * decides whether a failed request marks the footer as failed.
	 */
	private ArrayList<ProtocolClassifyFilter.Data.Classify> classifyList = new ArrayList<>();
	/**
	 * Set once the delayed auto-refresh has been scheduled and never cleared in this class, so
	 * only the first visible hint triggers it.
	 */
	private boolean visibleHintSent = false;
	/**
	 * Sent as the type parameter of every list request.
	 */
	private String listType = "1";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Setup runs only while attached and only when there is no cached view, so every later
		// call skips straight to returning fragmentView.
		if (getActivity() != null && fragmentView == null) {
			app = (DDApplication) getActivity().getApplicationContext();
			fragmentView = inflater.inflate(R.layout.fragment_wait_announced,
					null);
			WindowManager wm = getActivity().getWindowManager();

			Display display = wm.getDefaultDisplay();

			// Basis for the back-to-top threshold in onScroll.
			screenHeight = display.getHeight();

			// shows and hides the "back to top" button.
			scrollTopHelper = new AnimationHelper();
			initViews();
		}

		// The cached view may still be attached to the container of an earlier view lifecycle, and
		// Android throws when a view that already has a parent is added again.
		ViewGroup parent = (ViewGroup) fragmentView.getParent();

		if (parent != null)
			parent.removeView(fragmentView);

		return fragmentView;
	}

	private void initViews() {
		ptrFrame = (PtrClassicFrameLayout) fragmentView
				.findViewById(R.id.winners_layout_header_web_view_frame);
		CustomPtrHeader header = new CustomPtrHeader(getActivity());
		header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));

		header.setPadding(0, DensityUtils.dp2px(getActivity(), 15), 0,
				DensityUtils.dp2px(getActivity(), 10));
		header.setPtrFrameLayout(ptrFrame);

		ptrFrame.disableWhenHorizontalMove(true);
		ptrFrame.setLoadingMinTime(500);
		ptrFrame.setDurationToCloseHeader(500);
		ptrFrame.setHeaderView(header);
		ptrFrame.addPtrUIHandler(header);
		// Pulling down always reloads from the start; the refresh header is closed again by
		// refreshComplete in both request callbacks.
		ptrFrame.setPtrHandler(new PtrHandler() {

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// The pull check is made against listView instead of the content view passed in,
				// so it depends on the list's own scroll position.
				return PtrHandler.checkContentCanBePulledDown(frame, listView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// If a load is already running, loadFirstPage does nothing, and the header is
				// closed by that running request's callback instead.
				loadFirstPage();
			}
		});
		imageView = (ImageView) fragmentView.findViewById(R.id.image_view);
		backgroundLayout = (LinearLayout) fragmentView
				.findViewById(R.id.background_layout);
		backTopButton = (Button) fragmentView.findViewById(R.id.back_top);
		backTopButton.setOnClickListener(backTopClickListener);
		listView = (LoadMoreListView) fragmentView
				.findViewById(R.id.winners_layout_load_more_list_view);
		listView.setScrolltopListener(this);
		adapter = new ClassifyAdapter2(getActivity(), classifyList, false);
		listView.setAdapter(adapter);
		listView.setOnLoadMoreListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				// Greys the tapped row's description right away, marks the item as selected and
				// refreshes the adapter, then opens the details screen with the item's id; any
				// exception, such as a missing description view, is printed and the tap is
				// ignored.
				try {
					TextView goods_description = (TextView) view
							.findViewById(R.id.goods_description);
					goods_description.setTextColor(getResources().getColor(
							R.color._999999));
					classifyList.get(i).setSeleted(true);
					adapter.notifyDataSetChanged();
					Bundle bundle = new Bundle();
					bundle.putString("activity_id", classifyList.get(i).getId());
					BaseFragment.launchActivity(getActivity(), DetailsFragmentActivity.class,
							bundle);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}



	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Schedules the first load through refreshHandler after 200 ms; visibleHintSent stops
		// later visibility changes from scheduling it again.
		if (isVisibleToUser && !visibleHintSent) {
			refreshHandler.sendEmptyMessageDelayed(0, 200);
			visibleHintSent = true;
		}
	}

	/**
	 * A Handler built with no Looper argument binds to the thread that constructs the fragment.
	 * After another 150 ms it starts an automatic refresh, which reaches loadFirstPage through
	 * onRefreshBegin.
	 */
	Handler refreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			ptrFrame.postDelayed(new Runnable() {
				@Override
				public void run() {
					ptrFrame.autoRefresh(true);
				}
			}, 150);
		}
	};

	/**
	 * Switches on the clicked view's id, and only back_top is handled: setSelection jumps straight
	 * to the first row without a scroll animation.
	 */
	ClickDebounceListener backTopClickListener = new ClickDebounceListener() {
		@Override
		public void onDebouncedClick(View v) {

			switch (v.getId()) {
			case R.id.back_top:
				listView.setSelection(0);
				break;
			}
		}
	};

	/**
	 * Clears the list's no-more-data state before asking for start 0, so a list that had reached
	 * its end can page again after a refresh.
	 */
	private void loadFirstPage() {
		if (!loadingInProgress) {
			listView.setNoMoreData(false);
			loadingInProgress = true;
			refreshing = true;
			requestList(app.getToken(), app.getLongitude(), app.getLatitude(),
					listType, "" + 0);
		}
	}

	/**
	 * The start offset is the number of rows already loaded; for example, with 20 rows loaded the
	 * request sends start "20". Clearing refreshing makes the results append.
	 */
	@Override
	public void onLoadMore() {
		if (!loadingInProgress) {
			refreshing = false;
			loadingInProgress = true;
			requestList(app.getToken(), app.getLongitude(), app.getLatitude(), listType, ""
					+ classifyList.size());
		}
	}

	/**
	 * Signs the parameter map with RequestSigner and posts the signed string as text/plain; the
	 * request is tagged with this fragment so onDestroyView can cancel it.
	 */
	private void requestList(String token, String longitude,
							 String latitude, String type, String start) {
		Map<String, Object> params = new HashMap<>();
		params.put("token", token);
		params.put("longitude",longitude);
		params.put("latitude", latitude);
		params.put("type",type);
		params.put("start", start);

		OkHttpUtils.postString()
				.url("https://api.service.example/v1/user/part/")
				.tag(this)
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(RequestSigner.sign(getActivity(), params))
				.build()
				.execute(
						new FastCallback(new GsonSerializer()) {
							@Override
							public void onResponse(Object result, int id) {

								handleResponse((ProtocolShopActivityList) result, id);
							}

							@Override
							public void onError(Call call, Exception e, int id) {
								// Clears the loading flag and closes the header so that a later
								// pull or scroll can retry. The footer is marked failed only when
								// there are rows above it, and the list and placeholder views are
								// then passed to ListEmptyHelper.
								dismissLoading();
								loadingInProgress = false;
								ptrFrame.refreshComplete();
								if (classifyList.size() > 0)
									listView.loadMoreFailed();
								ListEmptyHelper.showNoNetworkImage(getActivity(),classifyList,imageView,backgroundLayout);
								NetworkErrorHandler.showNetworkError(id,
										e.getMessage(), getActivity());
							}

							public void handleResponse(ProtocolShopActivityList response,
									int id) {
								dismissLoading();
								// A null response or any code other than "0" leaves the list
								// unchanged, but it still reaches the header close and the flag
								// reset below.
								if (response != null
										&& response.getCode().equals("0")) {
									try {
										// On a refresh the old rows are dropped only after a
										// successful response, so a failed refresh keeps the
										// previous data on screen.
										if (refreshing)
											classifyList.clear();

										classifyList.addAll(response.getData()
												.getList());
										adapter.notifyDataSetChanged();
										// The placeholder views and the footer are updated from
										// the combined list and the server's hasNextPage value.
										ListEmptyHelper.updateListState(classifyList,imageView,backgroundLayout,listView,response.getData().getHasNextPage(),getResources().getDrawable(R.mipmap.un_data));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								ptrFrame.refreshComplete();
								loadingInProgress = false;
							}

						});
	}

	@Override
	public View getScrollableView() {
		return listView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels requests still tagged with this fragment when its view is torn down.
		OkHttpUtils.getInstance().cancelTag(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onScroll(int scrollY, int totalHeight) {
		// The button shows once totalHeight reaches twice the display height and hides otherwise;
		// for example, on a display 1920 pixels high it appears at 3840 or more.
		if (totalHeight >= screenHeight * 2) {
			scrollTopHelper.show(getActivity(), backTopButton);
			backTopButton.setVisibility(View.VISIBLE);
		} else {
			backTopButton.setVisibility(View.GONE);
			scrollTopHelper.hide(getActivity(), backTopButton);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A "Login" preference of "1" reloads the first page if the list is still empty. This call
		// bypasses loadFirstPage, so it sets neither loadingInProgress nor refreshing and its rows
		// are appended. The flag is removed whether or not a request was sent.
		if (isVisible()&&LoginPrefs.getString(getActivity(),"Login","").equals("1")){
			if(classifyList.size()<=0)
				requestList(app.getToken(), app.getLongitude(), app.getLatitude(), listType, "" + 0);
			LoginPrefs.remove(getActivity(), "Login");
		}
	}
}
