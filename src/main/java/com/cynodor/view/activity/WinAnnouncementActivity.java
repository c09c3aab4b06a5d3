/*
 * Shows a paged list of win announcements with pull-to-refresh and load-more. onCreate measures
 * the screen, wires the views, then posts an auto refresh. A pull, or that auto refresh, goes
 * through loadFirstPage with offset 0. Scrolling to the end goes through onLoadMore with the
 * current item count as offset. Both end in requestAnnouncements, whose response either replaces
 * or extends the shared items list, and the adapter renders that list. The loading flag keeps
 * those two entry points from overlapping. Tapping a row opens details by its activity_id, and a
 * back-to-top button follows the scroll position.
 */
package com.cynodor.view.activity;

import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.adapter.WinAccountAdapter;
import com.cynodor.bean.ProtocolWinAccount;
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

/**
 * 中奖公告
 * 
 */
public class WinAnnouncementActivity extends BaseActivity implements
	LoadMoreListView.ScrollListener,LoadMoreListView.OnLoadMoreListener{


	/**
	 * Set true just before a request and false in both the response and error callbacks;
	 * loadFirstPage and onLoadMore start nothing while it is true.
	 */
	private boolean loading;
	/**
	 * Tells handleResponse whether to clear items before adding the page: true for a refresh from
	 * offset 0, false for an appended load-more page.
	 */
	private boolean refreshing;

	/**
	 * Only screenHeight is read later, as the onScroll threshold for the back-to-top button.
	 */
	private int screenHeight;
	private int screenWidth;
	/**
	 * 数据集合对象
	 */
	private ArrayList<ProtocolWinAccount.Data.WinAccount> items = new ArrayList<ProtocolWinAccount.Data.WinAccount>();
	/**
	 * 网络请求数据适配器
	 */
	private WinAccountAdapter adapter;

	/**
	 * Animates backTopButton in and out from onScroll.
	 */
	private AnimationHelper scrollHelper ;

 
	
	/**
	 * 控件
	 */
	private PtrClassicFrameLayout refreshLayout;
	private LoadMoreListView listView;
	private TextView titleView;
	private ImageView backImage;
	private Button backTopButton;

	/**
	 * These two views are handed to ListEmptyHelper on both success and error to show the list's
	 * empty or no-network state.
	 */
	private ImageView placeholderImage;
	private LinearLayout backgroundLayout;
	
	/**
	 * Application
	 */ 
	private DDApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.win_account);
		// Supplies the token sent with every announcement request.
		app = (DDApplication) getApplication();
		/**
		 * 获取手机屏幕的宽度和高度
		 */
		WindowManager windowManager =  getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		scrollHelper = new AnimationHelper();
		initViews();
		// This must run after initViews, which assigns refreshLayout. The auto refresh is
		// posted to run 150 ms later.
		refreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshLayout.autoRefresh(true);
			}
		}, 150);
	}

	private void initViews() {
		refreshLayout = (PtrClassicFrameLayout)findViewById(R.id.rotate_header_web_view_frame);
		backTopButton = (Button) findViewById(R.id.back_top);
		listView = (LoadMoreListView)findViewById(R.id.load_more_list_view);
		listView.setScrolltopListener(this);
		listView.setOnLoadMoreListener(this);
		//下拉刷新组件设置
		final CustomPtrHeader header = new CustomPtrHeader(this);
		header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
		header.setPadding(0, DensityUtils.dp2px(this, 15), 0,DensityUtils.dp2px(this, 10));
		header.setPtrFrameLayout(refreshLayout);
		// The header stays visible during a refresh, and the 500 ms minimum loading and close
		// times keep the indicator from flashing on fast responses.
		refreshLayout.setKeepHeaderWhenRefresh(true);
		refreshLayout.setLoadingMinTime(500);
		refreshLayout.setDurationToCloseHeader(500);
		refreshLayout.setHeaderView(header);
		refreshLayout.addPtrUIHandler(header);
		refreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				// Passes listView rather than the content argument, so the list's own scroll
				// position decides whether a pull may start.
				return PtrHandler.checkContentCanBePulledDown(frame, listView, header);
			}
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Runs for a user pull and for the autoRefresh posted in onCreate alike, so the
				// first page always arrives through loadFirstPage.
				loadFirstPage();
			}
		});
		backImage = (ImageView) findViewById(R.id.back);
		placeholderImage = (ImageView) findViewById(R.id.image_view);
		backgroundLayout = (LinearLayout) findViewById(R.id.background_layout);
		backImage.setOnClickListener(toolbarClickListener);
		backTopButton.setOnClickListener(toolbarClickListener);
		titleView = (TextView) findViewById(R.id.title_center);
		titleView.setText(R.string.title_account);

		// The adapter is given the same items list, so every change to items shows once
		// notifyDataSetChanged is called.
		adapter = new WinAccountAdapter(this, items);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				// The click position is used directly as the index into items.
				bundle.putString("activity_id", items.get(position).getActivity_id());
				showActivity(WinAnnouncementActivity.this, DetailsFragmentActivity.class, bundle);
			}
		});
	}
 
	/**
	 * 发起第一次网络请求
	 */
	private void loadFirstPage() {
		if(!loading) {
			// Load-more is switched off while the first page is loading, so a scroll to the end
			// cannot start a second request.
			listView.setLoadMoreEnabled(false);

			loading = true;
			refreshing = true;
			requestAnnouncements(app.getToken() , 0);
		}
	}

	@Override public void onLoadMore() {
		if (!loading) {
			refreshing = false;
			loading = true;
			// The offset is the number of rows already held; with 20 rows shown, the next request
			// asks for data from start 20.
			requestAnnouncements(app.getToken(), items.size());
		}
	}

	/**
	 * 发起网络请求
	 * @param token
	 * @param start
	 */
	private void requestAnnouncements(String token, int start) {
		// The token and offset are signed by RequestSigner and sent as a plain-text body;
		// tag(this) lets onDestroy cancel the call.
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("token", token);
		paramsMap.put("start", start);
		OkHttpUtils.postString()
					.tag(this)
				.url("https://api.lottery.example/v1/activity/affiche/")
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(RequestSigner.sign(this, paramsMap))
				.build()
				.execute(new FastCallback<ProtocolWinAccount>(new GsonSerializer()) {
				@Override
				public void onResponse(ProtocolWinAccount response, int id) {
					handleResponse(response, id);
				}
				@Override
				public void onError(Call call, Exception exception, int id) {
					//网络请求出错，隐藏下拉刷新和加载更多的进度圈
					loading = false;
					refreshLayout.refreshComplete();
					// loadMoreFailed is called only when rows are already shown.
					if(items.size() > 0) { listView.loadMoreFailed(); }
					ListEmptyHelper.showNoNetworkImage(WinAnnouncementActivity.this, items, placeholderImage, backgroundLayout);	
					NetworkErrorHandler.showNetworkError(id, exception.getMessage(), WinAnnouncementActivity.this);
				}
				// Only a non-null response with code "0" changes items. Every response, including
				// a failed one, still refreshes the adapter, stops the header and clears loading.
				public void handleResponse(ProtocolWinAccount response, int id) {
					if(null != response && response.getCode().equals("0")) {
						if(refreshing) { items.clear(); }
						// If getData or addAll throws, for example on a null list, the trace is
						// printed and the method carries on.
						try {
							items.addAll(response.getData().getList());
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Passes hasNextPage and the empty-list drawable so the helper can set the
						// load-more and placeholder state from the merged list.
						ListEmptyHelper.updateListState(items, placeholderImage, backgroundLayout,listView, response.getData().getHasNextPage(), getResources().getDrawable(R.mipmap.un_gonggao));
					}
					adapter.notifyDataSetChanged();
					//隐藏下拉刷新的进度圈
					refreshLayout.refreshComplete();
					// Cleared last, after the UI is updated, so a new load cannot begin while this
					// page is still being applied.
					loading = false;
				}
			}
		);
	}

	/**
	 * 工具栏点击事件监听对象
	 */
	ClickDebounceListener toolbarClickListener = new ClickDebounceListener() {
		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
			case R.id.back_top:
				// Jumps straight to the first row without a scroll animation.
				listView.setSelection(0); break;
			case R.id.back:  exit();break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		//如果是登录成功后调转的，则刷新页面
		if(LoginPrefs.getString(WinAnnouncementActivity
				.this, "Login", "").equals("1")) {
			if(items.size() <= 0) {
				requestAnnouncements(app.getToken(), 0);
			}
			LoginPrefs.remove(WinAnnouncementActivity
					.this, "Login");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels every request tagged in requestAnnouncements so no callback touches views after
		// the activity is gone.
		OkHttpUtils.getInstance().cancelTag(this);
	}
	/**
	 * 滑动监听
	 */
	@Override public void onScroll(int l, int t) {
		// With a 1920-pixel screen the button shows once the reported t reaches 3840. Because this
		// runs on every scroll event, show and hide are called again and again.
		if (t >= screenHeight * 2) {
			scrollHelper.show(this, backTopButton);
			backTopButton.setVisibility(View.VISIBLE);
		} else {
			backTopButton.setVisibility(View.GONE);
			scrollHelper.hide(this, backTopButton);
		}
	}
}
