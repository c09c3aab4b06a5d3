/*
 * Shows the winners list for the activity id passed in the intent extras, loaded page by page from
 * the server. Pull-to-refresh calls refresh() and the list's load-more calls onLoadMore(). Both go
 * through loadWinners, whose callback fills the winners list that the adapter displays. isLoading
 * keeps a second request from starting while one is in flight, and isRefreshing decides whether a
 * reply replaces the rows or is appended to them. A back-to-top button follows the scroll
 * distance, and the title's right text opens a web page for this activity id.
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
import com.cynodor.adapter.WinnersAdapter;
import com.cynodor.bean.ProtocolTheWinners;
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

// 查看活动-获奖名单
public class TheWinnersActivity extends BaseActivity implements LoadMoreListView.ScrollListener, LoadMoreListView.OnLoadMoreListener {
    private Button backTopButton;
    private PtrClassicFrameLayout refreshLayout;
    /**
     * Set just before refresh() or onLoadMore() sends a request, and cleared in both callbacks;
     * while it is true, both methods do nothing.
     */
    private boolean isLoading;
    /**
     * True for a first-page reload, so a successful reply clears the rows before adding; false for
     * load-more, so the reply is appended.
     */
    private boolean isRefreshing;
    private WinnersAdapter adapter;
    private LoadMoreListView listView;
    /**
     * The same list object is handed to WinnersAdapter, so the screen changes only when this list
     * is changed in place and notifyDataSetChanged is called.
     */
    private ArrayList<ProtocolTheWinners.Data.TheWinners> winners = new ArrayList<>();
    private TextView titleCenter;
    private TextView titleRight;
    private int screenWidth;
    private int screenHeight;
    private AnimationHelper scrollTopHelper;
    private LinearLayout backgroundLayout;
    private ImageView backButton;
    private ImageView emptyImageView;
    private DDApplication app;
    /**
     * Stays null when the intent has no extras, and is "" when the extras lack "activity_id"; it
     * is sent as is in the request and in the formula URL.
     */
    private String activityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.winners_layout);
        app = (DDApplication) getApplication();
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        screenWidth = display.getWidth();
        // Used by onScroll, where the back-to-top threshold is twice this pixel height.
        screenHeight = display.getHeight();

        scrollTopHelper = new AnimationHelper();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            activityId = bundle.getString("activity_id", "");
        }
        initViews();
        // This must run after initViews() has assigned refreshLayout, or it throws a
        // NullPointerException. The first load then starts 150 ms later through the
        // pull-to-refresh header rather than by calling loadWinners directly.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh(true);
            }
        }, 150);
    }

    private void initViews() {
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.winners_layout_header_web_view_frame);
        backTopButton = (Button) findViewById(R.id.back_top);

        listView = (LoadMoreListView) findViewById(R.id.winners_layout_load_more_list_view);
        listView.setScrolltopListener(this);
        CustomPtrHeader header = new CustomPtrHeader(this);
        PtrFrameLayout.LayoutParams params = new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT);
        header.setLayoutParams(params);
        // Converts 15 dp and 10 dp to pixels for the current screen density before they are used
        // as the header's top and bottom padding.
        header.setPadding(0, DensityUtils.dp2px(this, 15), 0, DensityUtils.dp2px(this, 10));
        header.setPtrFrameLayout(refreshLayout);

        // Keeps the header shown during loading until refreshComplete() is called from one of the
        // request callbacks.
        refreshLayout.setKeepHeaderWhenRefresh(true);
        ////刷新的时候有多少时间来显示加载中,避免网络过好则显示的刷新过快
        refreshLayout.setLoadingMinTime(500);
        ////刷新完成之后延迟多少时间回弹
        refreshLayout.setDurationToCloseHeader(500);
        refreshLayout.setHeaderView(header);
        // Registered both as the header view and as a UI handler, so the header also receives the
        // pull and refresh state changes it draws.
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Passes listView instead of the content argument, so whether a pull may start is
                // decided by the list's own scroll position.
                return PtrHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refresh();
            }
        });

        backButton = (ImageView) findViewById(R.id.back);
        emptyImageView = (ImageView) findViewById(R.id.image_view);
        backgroundLayout = (LinearLayout) findViewById(R.id.background_layout);
        backButton.setOnClickListener(clickListener);
        backTopButton.setOnClickListener(clickListener);
        titleCenter = (TextView) findViewById(R.id.title_center);
        titleRight = (TextView) findViewById(R.id.title_right);
        titleCenter.setText(R.string.winners);
        titleRight.setText(R.string.computational_process);
        titleRight.setTextColor(getResources().getColor(R.color.home_main_color));
        adapter = new WinnersAdapter(this, winners);
        listView.setAdapter(adapter);
        listView.setScrolltopListener(this);
        listView.setOnLoadMoreListener(this);
        titleRight.setOnClickListener(clickListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    /**
     * Turns off load-more while the first page reloads, so the list footer can't start an append
     * request during the reload.
     */
    private void refresh() {
        if (!isLoading) {
            listView.setLoadMoreEnabled(false);
            isLoading = true;
            isRefreshing = true;
            // start 0 asks for the first page again.
            loadWinners(app.getToken(), activityId, 0);
        }
    }

    @Override
    public void onLoadMore() {
        if (!isLoading) {
            isRefreshing = false;
            isLoading = true;
            loadWinners(app.getToken(), activityId, winners.size());
        }
    }

    /**
     * Signs the parameters with RequestSigner and posts the result as a plain-text body. The
     * request is tagged with this activity, so onDestroy can cancel it. GsonSerializer turns the
     * reply into a ProtocolTheWinners.
     */
    private void loadWinners(final String token, final String activity_id, final int start) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("activity_id", activity_id);
        params.put("start", start);

        OkHttpUtils
                .postString()
                .tag(this)
                .url("https://api.service.example/v1/win/user/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback(new GsonSerializer()) {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((ProtocolTheWinners) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Clears the loading flag and closes the header. The footer shows a
                        // load-more failure only when rows already exist; otherwise
                        // ListEmptyHelper shows the no-network image.
                        isLoading = false;
                        refreshLayout.refreshComplete();
                        if (winners.size() > 0) {
                            listView.loadMoreFailed();
                        }
                        ListEmptyHelper.showNoNetworkImage(TheWinnersActivity.this, winners, emptyImageView, backgroundLayout);
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), TheWinnersActivity.this);
                    }

                    public void handleResponse(final ProtocolTheWinners response, int id) {
                        if (response != null) {
                            // Code "0" is the only code whose list is used. On a refresh the rows
                            // are cleared first, so the reply replaces them. If getData() or
                            // getList() is null, the exception is caught, and the list stays as it
                            // was, or empty after a refresh clear.
                            if (response.getCode().equals("0")) {
                                if (isRefreshing) winners.clear();
                                try {
                                    winners.addAll(response.getData().getList());
                                    adapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Runs for every non-null response with data, whatever its code.
                            // hasNextPage decides whether load-more stays available, and an empty
                            // list shows the un_recored image.
                            if (response.getData() != null) {
                                ListEmptyHelper.updateListState(winners, emptyImageView, backgroundLayout, listView, response.getData().getHasNextPage(), getResources().getDrawable(R.mipmap.un_recored));
                            } else {
                                if (winners.size() > 0) {
                                    listView.loadMoreFailed();
                                }
                                ListEmptyHelper.showNoNetworkImage(TheWinnersActivity.this, winners, emptyImageView, backgroundLayout);
                            }
                            isLoading = false;
                            refreshLayout.refreshComplete();
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A "Login" preference of "1" reloads the first page, but only when no rows are shown. The
        // key is then removed, so a later resume does not do it again.
        if (LoginPrefs.getString(TheWinnersActivity.this, "Login", "").equals("1")) {
            if (winners.size() <= 0) {
                loadWinners(app.getToken(), activityId, 0);
            }
            LoginPrefs.remove(this, "Login");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every request still in flight that was tagged with this activity, so no callback
        // runs after the page is gone.
        OkHttpUtils.getInstance().cancelTag(this);
    }

    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            // Taps go through the debounced listener, so a fast second tap on the same control is
            // not handled twice.
            switch (v.getId()) {
                case R.id.back:
                    exit();
                    break;
                case R.id.back_top:
                    // Jumps straight to the first row without scrolling there.
                    listView.setSelection(0);
                    break;
                case R.id.title_right:
                    try {
                        Bundle bundle = new Bundle();
                        // The formula page's address is the fixed prefix followed by activityId,
                        // and it is passed to WebActivity under "home_url".
                        bundle.putString("home_url", "https://api.service.example/v1/h5/calculation/formula/" + activityId);
                        showActivity(TheWinnersActivity.this, WebActivity.class, bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    public void onScroll(int scrollheight, int scrollheight2) {
        // The second argument is checked against twice the screen height. On a 1920-pixel-high
        // screen the button appears once it reaches 3840 and hides again below that.
        if (scrollheight2 >= screenHeight * 2) {
            scrollTopHelper.show(this, backTopButton);
            backTopButton.setVisibility(View.VISIBLE);
        } else {
            backTopButton.setVisibility(View.GONE);
            scrollTopHelper.hide(this, backTopButton);
        }
    }

}
