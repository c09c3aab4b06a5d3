/*
 * Shows a pull-to-refresh list of show posts for one activity id, paged by offset. A delayed
 * auto-refresh on the pull header calls loadFirstPage, and reaching the list footer calls
 * onLoadMore. Both go through requestBaskList, whose callback merges the page into baskList, the
 * list the adapter reads. The loading flag allows only one request at a time, and refreshing tells
 * the callback whether to replace the rows or append to them. Scroll events show or hide a
 * back-to-top button, and every request is tagged with this activity so onDestroy can cancel it.
 */
package com.cynodor.view.activity;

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
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * 大家秀列表
 */
public class BaskActivity extends BaseActivity implements LoadMoreListView.ScrollListener,
        LoadMoreListView.OnLoadMoreListener {

    private PtrClassicFrameLayout ptrFrame;
    private LoadMoreListView      listView;      // 列表
    private ImageView             backButton;
    private TextView              titleView;

    /**
     * True while the request in flight is for the first page, so its answer replaces baskList
     * instead of appending to it; loadFirstPage sets it and onLoadMore clears it.
     */
    private boolean               refreshing;
    /**
     * Guards against overlapping requests: it is set before each paged request and cleared in both
     * the error and response callbacks, so a second pull or footer load while one is pending
     * returns at once.
     */
    private boolean               loading;
    private BaskAdapter           adapter;
    /**
     * Display height in pixels, read once in onCreate; onScroll shows the back-to-top button once
     * the scroll passes twice this distance.
     */
    private int                   screenHeight;
    private ImageView             emptyImage;
    private LinearLayout          emptyLayout;
    private AnimationHelper       backTopHelper;
    private Button                backTopButton;

    private DDApplication         app;

    private String                activityId;    // 活动id
    /**
     * BaskAdapter is built on this same instance, so changes made here followed by
     * notifyDataSetChanged redraw the rows; its size also serves as the offset of the next page.
     */
    private ArrayList<ProtocolBask.Data.Bask>       baskList       = new ArrayList<ProtocolBask.Data.Bask>();
    private List<ProtocolLaudList.Data.User>            laudList       = new ArrayList<ProtocolLaudList.Data.User>();         // 点赞
    private String                token          = "";
    private String                defaultText    = "";
    private String                defaultMark    = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bask_layout);
        app = (DDApplication) this.getApplication();
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        screenHeight = display.getHeight();
        backTopHelper = new AnimationHelper();
        initViews();

        Bundle bundle = this.getIntent().getExtras();
        if (null != bundle) {
            // Without extras activityId stays null, and that null goes into the request
            // parameters.
            activityId = bundle.getString("activity_id", "");
        }

        // Starts the first load through the pull header after 150 ms rather than by calling
        // loadFirstPage directly, so the first load shows the header like a manual pull;
        // autoRefresh ends in onRefreshBegin below.
        ptrFrame.postDelayed(new Runnable() {

            @Override
            public void run() {
                ptrFrame.autoRefresh(true);
            }
        }, 150);
    }

    private void initViews() {
        this.ptrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_web_view_frame);
        this.listView = (LoadMoreListView) findViewById(R.id.load_more_list_view);
        CustomPtrHeader header = new CustomPtrHeader(this);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, DensityUtils.dp2px(this, 15), 0, DensityUtils.dp2px(this, 10));
        header.setPtrFrameLayout(ptrFrame);
        // The header stays open until refreshComplete, is shown for at least 500 ms and takes 500
        // ms to close.
        this.ptrFrame.setKeepHeaderWhenRefresh(true);
        this.ptrFrame.setLoadingMinTime(500);
        this.ptrFrame.setDurationToCloseHeader(500);
        this.ptrFrame.setHeaderView(header);
        this.ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull only starts a refresh when the list can't scroll further up, so a
                // downward drag in mid-list scrolls the list instead.
                return PtrHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadFirstPage();
            }
        });

        backTopButton = (Button) findViewById(R.id.back_top);
        this.backButton = (ImageView) findViewById(R.id.back);
        this.emptyImage = (ImageView) findViewById(R.id.image_view);
        this.emptyLayout = (LinearLayout) findViewById(R.id.background_layout);
        backButton.setOnClickListener(clickListener);
        this.titleView = (TextView) findViewById(R.id.title_center);
        titleView.setText(R.string.bask_text);
        // The adapter holds this baskList instance, so the list must be changed in place and never
        // reassigned.
        adapter = new BaskAdapter(this, baskList);
        this.listView.setAdapter(adapter);
        listView.setScrolltopListener(this);
        listView.setOnLoadMoreListener(this);

        backTopButton.setOnClickListener(clickListener);
    }

    private void loadFirstPage() {

        if (this.loading) {
            return;
        }
        // A refresh clears the footer's no-more-data state, since the new first page may again
        // have a next page.
        listView.setNoMoreData(false);
        this.loading = true;
        this.refreshing = true;
        // Offset 0 asks for the first page; because refreshing is now true, the answer replaces
        // the list.
        requestBaskList(app.getToken(), activityId, 0);
    }

    /**
     * 加载更多
     */
    @Override
    public void onLoadMore() {
        if (this.loading) {
            return;
        }
        this.refreshing = false;
        this.loading = true;
        // The offset is the number of rows already shown; for example, with 20 rows loaded the
        // request asks for start 20.
        requestBaskList(app.getToken(), activityId, baskList.size());
    }

    /**
     * Signs the token, activity id and offset with RequestSigner and posts them as a plain-text
     * body; GsonSerializer parses the answer into ProtocolBask for handleResponse.
     */
    private void requestBaskList(String token, String activity_id, int start) {
        // token 和 activity_id
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("activity_id", activity_id);
        params.put("start", start);

        OkHttpUtils.postString().tag(this).url("https://api.service.example/v1/show/list/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params)).build()
                .execute(new FastCallback<ProtocolBask>(new GsonSerializer()) {

                    @Override
                    public void onResponse(ProtocolBask response, int id) {
                        handleResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {

                        // Clearing loading lets the user try again by pulling or through the
                        // footer.
                        BaskActivity.this.loading = false;
                        ptrFrame.refreshComplete();
                        // With rows already on screen the footer switches to its retry state; with
                        // none, the empty-list no-network image is shown instead.
                        if (baskList.size() > 0) {
                            BaskActivity.this.listView.loadMoreFailed();
                        }
                        ListEmptyHelper.showNoNetworkImage(BaskActivity.this, baskList,
                                BaskActivity.this.emptyImage, BaskActivity.this.emptyLayout);

                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), BaskActivity.this);
                    }

                    public void handleResponse(ProtocolBask response, int id) {

                        // Code "0" marks success. Only on success is the page merged.
                        if (null != response && response.getCode().equals("0")) {
                            try {
                                // A first-page answer drops the old rows only once it has arrived,
                                // so a failed refresh leaves the old list on screen.
                                if (refreshing) {
                                    baskList.clear();
                                }
                                baskList.addAll(response.getData().getList());

                                // Copies each post's id into every user of its user list, going
                                // over the whole list again and not only the new page; for
                                // example, every user under post 7 gets show id 7.
                                for (int i = 0; i < baskList.size(); i++) {
                                    List<ProtocolBask.Data.Bask.User> list = baskList.get(i).getUser_list();
                                    for (int j = 0; j < list.size(); j++) {
                                        list.get(j).setShow_id(baskList.get(i).getId());
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Hands the list, the empty-state views and the server's hasNextPage
                            // flag to ListEmptyHelper, with the un_bask image for an empty list.
                            ListEmptyHelper.updateListState(baskList, emptyImage, emptyLayout,
                                    listView, response.getData().getHasNextPage(),
                                    getResources().getDrawable(R.mipmap.un_bask));
                        } else if (baskList.size() > 0) {
                            // a failed answer (no data): the footer offers a retry
                            listView.loadMoreFailed();
                        }
                        // Cleared on every answer: left set by a failed one, it blocked every later
                        // refresh and load-more.
                        loading = false;
                        // Closes the pull header whether the answer succeeded or failed.
                        ptrFrame.refreshComplete();
                    }
                });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the Login flag is "1" and nothing is shown yet, the first page is requested again;
        // the flag is removed whatever its value, so it takes effect once.
        if (LoginPrefs.getString(this, "Login", "").equals("1")) {
            if (baskList.size() <= 0) {
                requestBaskList(app.getToken(), activityId, 0);
            }

        }
        LoginPrefs.remove(this, "Login");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 退出时，取消请求
        OkHttpUtils.getInstance().cancelTag(this);
    }

    // 滑动监听接口
    @Override
    public void onScroll(int scrollheight, int scrollheight2) {
        // Shows the back-to-top button once the second scroll value reaches two screen heights,
        // for example 3840 on a 1920-pixel display, and hides it below that.
        if (scrollheight2 >= screenHeight * 2) {
            backTopHelper.show(this, backTopButton);
            backTopButton.setVisibility(View.VISIBLE);
        } else {
            backTopButton.setVisibility(View.GONE);
            backTopHelper.hide(this, backTopButton);
        }
    }

    /** 监听点击事件 */
    ClickDebounceListener clickListener = new ClickDebounceListener() {

        // Field initializers run before onCreate, so this listener already exists when initViews
        // attaches it; ClickDebounceListener filters out repeated taps.
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.back_top:
                    // Jumps straight to the first row without smooth scrolling.
                    listView.setSelection(0);

                    break;

                case R.id.back:
                    exit();
                    break;

                default:
                    break;
            }
        }
    };
}
