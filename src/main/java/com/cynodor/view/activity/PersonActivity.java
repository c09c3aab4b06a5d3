/*
 * Shows a paged list of users fetched for the show id passed in the intent, with pull-to-refresh
 * for the first page and load-more for later pages. The refresh handler calls loadFirstPage and
 * the list's load-more callback calls onLoadMore. Both go through loadThumbs, which posts a signed
 * request and fills thumbUsers, the list the adapter was built on. isLoading keeps requests from
 * overlapping, and isRefreshing decides whether a successful reply replaces the list or is
 * appended to it. Scrolling down shows a back-to-top button, and onResume may reload an empty list
 * based on a stored login flag.
 */
package com.cynodor.view.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.adapter.ThumbAdapter;
import com.cynodor.bean.ProtocolThumb;
import com.cynodor.cube.CustomPtrHeader;
import com.cynodor.cube.PtrClassicFrameLayout;
import com.cynodor.cube.PtrFrameLayout;
import com.cynodor.cube.PtrHandler;
import com.cynodor.network.AnimationHelper;
import com.cynodor.network.DensityUtils;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.ListEmptyHelper;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.request.RequestSigner;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.LoadMoreListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

public class PersonActivity extends BaseActivity implements LoadMoreListView.ScrollListener, LoadMoreListView.OnLoadMoreListener {

	/**
	 * True from the start of a request until its reply or error has been handled; while it is set,
	 * both loadFirstPage and onLoadMore do nothing.
	 */
	private boolean isLoading;

	/**
	 * True when the running request is for the first page, so its reply clears the old rows before
	 * adding the new ones.
	 */
	private boolean isRefreshing;

	private TextView titleView;

	private ImageView backView;

	private LoadMoreListView listView;

	private ThumbAdapter adapter;

	/**
	 * The adapter was built on this list object, so changing the list and calling
	 * notifyDataSetChanged updates the rows; its size is also the next page's start offset.
	 */
	private ArrayList<ProtocolThumb.Data.User> thumbUsers = new ArrayList<ProtocolThumb.Data.User>();

	private int screenHeight;

	private int screenWidth;

	private AnimationHelper backTopHelper;

	private Button backTopButton;

	private PtrClassicFrameLayout refreshLayout;

	private DDApplication application;

	/**
	 * Read from the intent's "show_id" extra, and "" when that key is absent; it stays null when
	 * the intent carries no extras at all.
	 */
	private String showId;

	private LinearLayout backgroundLayout;

	private ImageView backgroundImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.person);
			this.application = ((DDApplication) getApplication());
			WindowManager m = getWindowManager();
			Display d = m.getDefaultDisplay();
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				this.showId = bundle.getString("show_id", "");
			}
			// getWidth and getHeight give the display size in pixels; screenHeight is the unit for
			// the back-to-top threshold in onScroll.
			this.screenWidth = d.getWidth();
			this.screenHeight = d.getHeight();
			this.backTopHelper = new AnimationHelper();
			initViews();
			// start the first refresh once the layout has been attached
			this.refreshLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					PersonActivity.this.refreshLayout.autoRefresh(true);
				}
			}, 150L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_web_view_frame);
		this.backTopButton = ((Button) findViewById(R.id.back_top));

		this.listView = ((LoadMoreListView) findViewById(R.id.load_more_list_view));
		listView.setScrolltopListener(this);
		final CustomPtrHeader header = new CustomPtrHeader(this);
		header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
		header.setPadding(0, DensityUtils.dp2px(this, 15), 0,
				DensityUtils.dp2px(this, 10));
		header.setPtrFrameLayout(refreshLayout);
		refreshLayout.setKeepHeaderWhenRefresh(true);
		refreshLayout.setLoadingMinTime(500);
		refreshLayout.setDurationToCloseHeader(500);
		refreshLayout.setHeaderView(header);
		refreshLayout.addPtrUIHandler(header);
		refreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				// Pull-down is allowed only when the list itself can be pulled down, which is
				// checked on listView rather than on the content view passed in.
				return PtrHandler.checkContentCanBePulledDown(frame, PersonActivity.this.listView,
						header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				loadFirstPage();
			}
		});

		this.backView = ((ImageView) findViewById(R.id.back));
		this.backgroundImage = ((ImageView) findViewById(R.id.image_view));
		this.backgroundLayout = ((LinearLayout) findViewById(R.id.background_layout));
		this.backView.setOnClickListener(this.clickListener);
		this.backTopButton.setOnClickListener(this.clickListener);
		this.titleView = ((TextView) findViewById(R.id.title_center));
		this.titleView.setText(R.string.thumb_up);

		this.adapter = new ThumbAdapter(this, this.thumbUsers);
		this.listView.setAdapter(this.adapter);
		this.listView.setScrolltopListener(this);
		this.listView.setOnLoadMoreListener(this);
	}

	private void loadFirstPage() {
		if (!this.isLoading) {
			// Load-more is switched off while the first page loads; after a successful reply,
			// updateListState is given hasNextPage along with the list.
			this.listView.setLoadMoreEnabled(false);
			this.isLoading = true;
			this.isRefreshing = true;
			loadThumbs(this.application.getToken(), this.showId, 0);
		}
	}

	@Override
	public void onLoadMore() {
		if (!this.isLoading) {
			this.isRefreshing = false;
			this.isLoading = true;
			// Offset paging: start is the number of rows already held, so with 20 rows the next
			// request asks from 20.
			loadThumbs(this.application.getToken(), this.showId,
					this.thumbUsers.size());
		}
	}

	private void loadThumbs(String token, String show_id, int start) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("show_id", show_id);
		params.put("start", Integer.valueOf(start));
		OkHttpUtils
				.postString()
				.tag(this)
				.url("https://api.sample.example/v1/show/laud/list/")
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(RequestSigner.sign(this, params))
				.build()
				.execute(

				new FastCallback<ProtocolThumb>(new GsonSerializer()) {
					@Override
					public void onResponse(ProtocolThumb response, int id) {
						handleResponse(response, id);
					}

					@Override
					public void onError(Call arg0, Exception arg1, int arg2) {
						PersonActivity.this.isLoading = false;
						PersonActivity.this.refreshLayout.refreshComplete();
						// Load-more is marked failed only when rows exist; showNoNetworkImage then
						// gets the list and the empty-state views in either case.
						if (PersonActivity.this.thumbUsers.size() > 0) {
							PersonActivity.this.listView.loadMoreFailed();
						}
						ListEmptyHelper.showNoNetworkImage(
								PersonActivity.this,
								PersonActivity.this.thumbUsers,
								PersonActivity.this.backgroundImage,
								PersonActivity.this.backgroundLayout);
						NetworkErrorHandler.showNetworkError(arg2,
								arg1.getMessage(),
								PersonActivity.this);
					}

					public void handleResponse(ProtocolThumb response,
							int id) {
						if ((response != null)
								&& (response.getCode().equals("0"))) {
							// Old rows are cleared only after a successful first-page reply, so a
							// failed refresh keeps the current list on screen.
							if (PersonActivity.this.isRefreshing) {
								PersonActivity.this.thumbUsers.clear();
							}
							try {
								PersonActivity.this.thumbUsers
										.addAll(response.getData().getList());

								PersonActivity.this.adapter
										.notifyDataSetChanged();

								ListEmptyHelper.updateListState(
										PersonActivity.this.thumbUsers,
										PersonActivity.this.backgroundImage,
										PersonActivity.this.backgroundLayout,
										PersonActivity.this.listView,
										response.getData().getHasNextPage(),
										PersonActivity.this.getResources()
												.getDrawable(
														R.mipmap.un_data));
							} catch (Resources.NotFoundException e) {
								// A missing drawable skips updateListState, but by then thumbUsers
								// has already been extended and the adapter notified.
								e.printStackTrace();
							}
						}
						// These run for any reply, including a null one or a code other than "0",
						// so the header closes and the next load can start; in those cases the
						// list is left unchanged.
						PersonActivity.this.refreshLayout
								.refreshComplete();
						PersonActivity.this.isLoading = false;
					}
				});
	}

	ClickDebounceListener clickListener = new ClickDebounceListener() {
		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
			case R.id.back_top:
				// Jumps straight to the first row without a scroll animation.
				PersonActivity.this.listView.setSelection(0);
				break;
			case R.id.back:
				exit();
				break;
			}

		}
	};

	@Override
	public void onScroll(int scrollheight, int scrollheight2) {
		// show the back-to-top button after scrolling two screens down
		if (scrollheight2 >= this.screenHeight * 2) {
			// With a 1920 px screen the button appears once the second value reaches 3840; below
			// that, every scroll callback hides it again.
			this.backTopHelper.show(this, this.backTopButton);
			this.backTopButton.setVisibility(View.VISIBLE);
		} else {
			this.backTopButton.setVisibility(View.GONE);
			this.backTopHelper.hide(this, this.backTopButton);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The "Login" flag is acted on once and then removed. It reloads only when the list is
		// empty.
		if (LoginPrefs.getString(this, "Login", "").equals("1")) {
			if (this.thumbUsers.size() <= 0) {
				loadFirstPage();
			}
			LoginPrefs.remove(this, "Login");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any loadThumbs request still running, since each one is tagged with this
		// activity.
		OkHttpUtils.getInstance().cancelTag(this);
	}
}
