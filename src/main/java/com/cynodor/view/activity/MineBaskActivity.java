/*
 * Shows bask posts in a list, with pull-to-refresh for the first page and footer load-more for
 * later pages. Both paths call requestBasks behind the loading flag, so a pull and a load-more
 * never overlap. The refreshing flag tells the response handler whether to replace the list or add
 * to it. The list's scroll callback shows a back-to-top button once the scroll passes twice the
 * screen height. onResume fetches the first page when the Login preference is "1" and the list is
 * empty.
 */
package com.cynodor.view.activity;

import android.content.Intent;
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
import com.cynodor.adapter.BaskAdapter;
import com.cynodor.bean.ProtocolBask;
import com.cynodor.bean.ProtocolLaudList;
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
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

public class MineBaskActivity extends BaseActivity implements LoadMoreListView.ScrollListener, LoadMoreListView.OnLoadMoreListener {

    private ImageView backButton;
    private TextView titleView;
    private PtrClassicFrameLayout refreshLayout;
    private LoadMoreListView listView;
    private ArrayList<ProtocolBask.Data.Bask> baskList = new ArrayList<>();
    private List<ProtocolLaudList.Data.User> laudList = new ArrayList<>();
    private BaskAdapter adapter;
    private String activityId;
    /**
     * loading is set before each pull or load-more request and cleared in the response and error
     * callbacks; refreshing marks whether the pending answer replaces the list.
     */
    private boolean loading, refreshing;
    private Button backTopButton;
    /**
     * Default display height in pixels, the unit of the back-to-top threshold in onScroll.
     */
    private int screenHeight;
    private AnimationHelper scrollHelper;
    private DDApplication app;
    private ImageView emptyImage;
    private LinearLayout emptyLayout;
    private String placeholderKey = "", placeholderText = "", placeholderName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bask_layout);
        app = (DDApplication) getApplication();
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();
        screenHeight = d.getHeight();
        scrollHelper = new AnimationHelper();
        initViews();

        // 获取跳转的activity传来的参数
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            activityId = bundle.getString("activity_id", "");
        }

        // The delay lets the layout settle before auto refresh fires onRefreshBegin and so
        // refreshData.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh(true);
            }
        }, 150);
    }

    private void initViews() {
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_web_view_frame);
        listView = (LoadMoreListView) findViewById(R.id.load_more_list_view);
        final CustomPtrHeader header = new CustomPtrHeader(this);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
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
                return PtrHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshData();
            }
        });

        backTopButton = (Button) findViewById(R.id.back_top);
        backButton = (ImageView) findViewById(R.id.back);
        emptyImage = (ImageView) findViewById(R.id.image_view);
        emptyLayout = (LinearLayout) findViewById(R.id.background_layout);
        backButton.setOnClickListener(clickListener);
        titleView = (TextView) findViewById(R.id.title_center);
        titleView.setText(R.string.bask_text);

        adapter = new BaskAdapter(this, baskList);
        listView.setAdapter(adapter);
        listView.setScrolltopListener(this);
        listView.setOnLoadMoreListener(this);
        backTopButton.setOnClickListener(clickListener);
    }

    // 刷新晒单列表
    private void refreshData() {
        // Resets the footer's no-more-data state and asks for start 0; because refreshing is true,
        // the handler clears baskList before adding this answer.
        if (!loading) {
            listView.setNoMoreData(false);
            loading = true;
            refreshing = true;
            requestBasks(app.getToken(), "", "", "", "", 0);
        }
    }

    // 滑动到底部时，自动加载下一页数据
    @Override
    public void onLoadMore() {
        // start is the number of posts already held, for example 20 after two pages of 10;
        // refreshing false makes the handler append.
        if (!loading) {
            refreshing = false;
            loading = true;
            requestBasks(app.getToken(), "", "", "", "", baskList.size());
        }
    }

    // 定义Click事件监听器
    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.back_top:
                    // Jumps the list straight to its first row.
                    listView.setSelection(0);
                    break;
                case R.id.back:
                    exit();
                    break;
            }
        }
    };

    /**
     * Puts the six parameters in a map, signs them into a text/plain body and posts it tagged with
     * this activity. Every caller here passes empty strings for the four filters.
     */
    private void requestBasks(String token, String activity_id, String time_order, String is_hot, String hava_img, int start) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("activity_id", activity_id);
        params.put("time_order", time_order);
        params.put("is_hot", is_hot);
        params.put("hava_img", hava_img);
        params.put("start", start);
        OkHttpUtils.postString()
                .tag(this)
                .url("https://api.shop.example/v1/user/show/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback(new GsonSerializer()) {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((ProtocolBask) response, id);
                    }

                    public void handleResponse(ProtocolBask response, int id) {
                        if (response != null) {
                            if (response.getCode().equals("0")) {
                                // If getDrawable throws NotFoundException, the list has already
                                // been updated and notified; only the empty-state update is
                                // skipped.
                                try {
                                    // 下拉刷新加载第一页数据时，清空晒单列表
                                    if (refreshing == true) {
                                        baskList.clear();
                                    }
                                    baskList.addAll(response.getData().getList());
                                    adapter.notifyDataSetChanged();
                                    ListEmptyHelper.updateListState(baskList, emptyImage,
                                            emptyLayout, listView, response.getData().getHasNextPage(), getResources().getDrawable(R.mipmap.un_bask));
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else if (baskList.size() > 0) {
                                // A failed answer left the footer loading for good; it offers a retry.
                                listView.loadMoreFailed();
                            }
                            // Every non-null answer ends the refresh animation and releases the
                            // loading guard, whether or not it succeeded.
                            refreshLayout.refreshComplete();
                            loading = false;
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        loading = false;
                        refreshLayout.refreshComplete();
                        // Alert the user an error has occurred
                        if (baskList.size() > 0) {
                            // With posts already shown, the footer switches to its failed state;
                            // the no-network image and the error message are requested either way.
                            listView.loadMoreFailed();
                        }
                        ListEmptyHelper.showNoNetworkImage(MineBaskActivity.this,
                                baskList, emptyImage, emptyLayout);
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), MineBaskActivity.this);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With the flag set and nothing listed, the first page is requested; unlike refreshData,
        // this path leaves loading and refreshing as they are. The flag is removed on every
        // resume.
        if (LoginPrefs.getString(this, "Login", "").equals("1")) {
            if (baskList.size() <= 0) {
                requestBasks(app.getToken(), "", "", "", "", 0);
            }
        }
        LoginPrefs.remove(this, "Login");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OkHttpUtils.getInstance().cancelTag(this);
    }

    @Override
    public void onScroll(int scrollheight, int scrollheight2) {
        // Example: on a display 1920 px tall, the button appears once scrollheight2 reaches 3840
        // and is hidden below that.
        if (scrollheight2 >= screenHeight * 2) {
            scrollHelper.show(this, backTopButton);
            backTopButton.setVisibility(View.VISIBLE);
        } else {
            backTopButton.setVisibility(View.GONE);
            scrollHelper.hide(this, backTopButton);
        }
    }
}
