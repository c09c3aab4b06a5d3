/*
 * Shows goods categories in a grid with pull-to-refresh, loading them from the server 150 ms after
 * the screen opens. A loading flag stops overlapping requests, and a refreshing flag makes a
 * response replace the list rather than add to it. Tapping a category opens the detail screen with
 * its id and name, and tapping the search box opens the search screen with any text it holds. On
 * resume, a "Login" preference of "1" triggers a reload when the list is empty and is then
 * removed.
 */
package com.cynodor.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cynodor.R;
import com.cynodor.adapter.GoodsClassifyAdapter;
import com.cynodor.bean.ProtocolClassifyList;
import com.cynodor.cube.CustomPtrHeader;
import com.cynodor.cube.PtrClassicFrameLayout;
import com.cynodor.cube.PtrHandler;
import com.cynodor.cube.PtrFrameLayout;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.DensityUtils;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.ListEmptyHelper;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.tools.StringUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.widget.ClickDebounceListener;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

public class ClassificationActivity extends BaseActivity {
	private ImageView backButton;
	private GridView gridView;
	private LinearLayout emptyLayout;
	private ImageView emptyImage;
	private EditText searchEditText;
	private GoodsClassifyAdapter classifyAdapter;
	private ArrayList<ProtocolClassifyList.Data.GoodsClassify> goodsClassifies = new ArrayList<>();
	private PtrClassicFrameLayout refreshLayout;
	/**
	 * Set by refreshData; while true, a successful response clears goodsClassifies before adding
	 * the new items.
	 */
	private boolean refreshing;
	/**
	 * Guards against a second request while one is in flight; both callbacks reset it.
	 */
	private boolean loading;
	/**
	 * One bundle reused for every category tap; each tap overwrites both keys before starting the
	 * detail screen.
	 */
	private Bundle classifyBundle = new Bundle();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must run first, since readExtras writes into the
		// searchEditText found there.
		setContentView(R.layout.activity_classification);
		//导航栏控件的初始化及默认事件添加
		initViews();
		//读取传入的搜索内容
		readExtras();
		// 第一次进来自动刷新
		refreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 150 ms after onCreate to begin the first load through the refresh layout.
				refreshLayout.autoRefresh(true);
			}
		}, 150);
	}

	/**
	 * Prefills the search box with the "search_content" extra, or with an empty string when that
	 * extra is absent.
	 */
	private void readExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String search_content = extras.getString("search_content", "");
			searchEditText.setText(search_content);
		}
	}

	private void initViews() {
		//顶部搜索框
		searchEditText = (EditText) findViewById(R.id.search_edit);

		refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_web_view_frame);
		CustomPtrHeader header = new CustomPtrHeader(this);
		PtrFrameLayout.LayoutParams layoutParams = new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT);
		header.setLayoutParams(layoutParams);
		// Header padding is 15 dp at the top and 10 dp at the bottom. The header stays visible
		// while refreshing, shows for at least 500 ms and takes 500 ms to close.
		header.setPadding(0, DensityUtils.dp2px(this, 15), 0, DensityUtils.dp2px(this, 10));
		header.setPtrFrameLayout(refreshLayout);
		refreshLayout.setKeepHeaderWhenRefresh(true);
		refreshLayout.setLoadingMinTime(500);
		refreshLayout.setDurationToCloseHeader(500);
		refreshLayout.setHeaderView(header);
		refreshLayout.addPtrUIHandler(header);
		refreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Whether a pull may start is judged against gridView, not the content view passed
				// in.
				return PtrHandler.checkContentCanBePulledDown(frame, gridView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				refreshData();
			}
		});

		emptyImage = (ImageView) findViewById(R.id.image_view);
		emptyLayout = (LinearLayout) findViewById(R.id.background_layout);

		//左上角返回按钮
		backButton = (ImageView) findViewById(R.id.back);
		backButton.setOnClickListener(clickListener);
		searchEditText.setOnClickListener(clickListener);


		gridView = (GridView) findViewById(R.id.gridView);
		// Hidden until the first successful response makes it visible.
		gridView.setVisibility(View.GONE);
		classifyAdapter = new GoodsClassifyAdapter(ClassificationActivity.this, goodsClassifies);
		gridView.setAdapter(classifyAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				classifyBundle.putString("classify_id", goodsClassifies.get(position).getId());
				classifyBundle.putString("title_center", goodsClassifies.get(position).getName());
				BaseActivity.showActivity(ClassificationActivity.this, ClassificationDetailActivity.class, classifyBundle);
			}
		});
	}

	/**
	 * Ignored while a request is in flight, so repeated pulls do not stack requests.
	 */
	private void refreshData() {
		if (!loading) {
			loading = true;
			refreshing = true;
			requestClassifies("");
		}
	}

	private void requestClassifies(String token) {
		Map<String, Object> params = new HashMap<>();
		params.put("token", token);
		OkHttpUtils
				.postString()
				.url("https://api.city-app.example/v1/activity/classify/")
				.tag(this)
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(RequestSigner.sign(this, params))
				.build()
				.execute(new FastCallback(new GsonSerializer()) {

					@Override
					public void onResponse(Object response, int id) {
						handleClassifyResponse((ProtocolClassifyList) response, id);
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						// Ends the refresh animation and resets loading so the next pull can
						// retry. The list and empty views go to ListEmptyHelper before the error
						// is reported.
						loading = false;
						refreshLayout.refreshComplete();
						ListEmptyHelper.showNoNetworkImage(ClassificationActivity.this, goodsClassifies, emptyImage, emptyLayout);
						NetworkErrorHandler.showNetworkError(id, e.getMessage(), ClassificationActivity.this);
					}

					public void handleClassifyResponse(ProtocolClassifyList result, int id) {
						if (result != null && result.getCode().equals("0")) {
							// With refreshing set the list is replaced; otherwise new items are
							// appended to the existing ones.
							if (refreshing) {
								goodsClassifies.clear();
							}
							try {
								gridView.setVisibility(View.VISIBLE);
								goodsClassifies.addAll(result.getData().getGoods_classify());
								updateEmptyState(goodsClassifies);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Runs for any result code or a null result, so the refresh header always
						// closes.
						classifyAdapter.notifyDataSetChanged();
						refreshLayout.refreshComplete();
						loading = false;
					}
				});
	}

	/**
	 * Shows the no-data image when the list has no items, and hides the placeholder otherwise.
	 */
	public void updateEmptyState(List<ProtocolClassifyList.Data.GoodsClassify> goodsList) {
		if (goodsList.size() <= 0) {
			emptyImage.setImageDrawable(getResources().getDrawable(R.mipmap.un_data));
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			emptyLayout.setVisibility(View.GONE);
		}
	}

	ClickDebounceListener clickListener = new ClickDebounceListener() {
		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
				case R.id.back:
					finish();
					break;
				case R.id.search_edit:
					Bundle bundle = new Bundle();
					// Always sends "turn_type" as "1"; "search_content" is added only when the box
					// is not empty.
					bundle.putString("turn_type", "1");
					if (!StringUtil.isEmpty(searchEditText.getText().toString())) {
						bundle.putString("search_content", searchEditText.getText().toString());
					}
					BaseActivity.showActivity(ClassificationActivity.this, SearchActivity.class, bundle);
					break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels requests tagged with this activity so no callback touches the destroyed views.
		OkHttpUtils.getInstance().cancelTag(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is removed after it is read, so the reload happens once per flag; it is skipped
		// when the list already has items.
		if (LoginPrefs.getString(this, "Login", "").equals("1")) {
			if (goodsClassifies.size() <= 0) {
				requestClassifies("");
			}
			LoginPrefs.remove(this, "Login");
		}
	}
}
