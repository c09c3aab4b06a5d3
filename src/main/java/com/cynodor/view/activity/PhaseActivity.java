/*
 * Lists the past phases of one product, paged from the activity history endpoint by the product id
 * in the intent. Pull-to-refresh and load-more both call requestPhases, guarded by the shared
 * loading flag; refreshing tells the response whether to replace or append to phaseList, which the
 * adapter shows directly. The next page starts at the current list size. Tapping a row opens
 * DetailsFragmentActivity with that phase's id, and a back-to-top button appears once the list has
 * scrolled two screen heights.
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
import com.cynodor.adapter.PhaseAdapter;
import com.cynodor.bean.ProtocolPhase;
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

/**
 * 期数
 */
public class PhaseActivity extends BaseActivity implements LoadMoreListView.ScrollListener, LoadMoreListView.OnLoadMoreListener
{
    private ImageView backView;
    private TextView titleView;
    private LoadMoreListView listView;
    /**
     * Backing list shared with the adapter, so it must be changed in place and followed by
     * notifyDataSetChanged.
     */
    private ArrayList<ProtocolPhase.Data.Phase> phaseList = new ArrayList<ProtocolPhase.Data.Phase>();
    /**
     * True from the start of a request until its response or error; it stops a refresh and a
     * load-more from overlapping.
     */
    private boolean loading;
    private int screenWidth;
    private int screenHeight;
    private AnimationHelper scrollHelper;
    private Button backTopButton;
    private PtrClassicFrameLayout refreshLayout;
    private ImageView emptyImage;
    private LinearLayout emptyLayout;
    /**
     * Set by loadFirstPage and cleared by onLoadMore; onResponse clears the list first only when
     * it is true.
     */
    private boolean refreshing;
    private DDApplication app;
    private PhaseAdapter adapter;
    /**
     * Empty when the extra is missing, and null when the intent has no extras at all.
     */
    private String productId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.win_account);

        app = (DDApplication) getApplication();
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        screenWidth = display.getWidth();
        // The screen height is the unit for the back-to-top threshold in onScroll.
        screenHeight = display.getHeight();
        scrollHelper = new AnimationHelper();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            productId = bundle.getString("product_id", "");
        }
        initViews();
        // Starts pull-to-refresh 150 ms after creation. Its onRefreshBegin handler loads the first
        // page.
        refreshLayout.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                refreshLayout.autoRefresh(true);
            }
        }, 150);
    }

    private void initViews() {
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_web_view_frame);
        backTopButton = (Button) findViewById(R.id.back_top);
        listView = (LoadMoreListView) findViewById(R.id.load_more_list_view);
        listView.setScrolltopListener(this);
        // The header is padded 15dp above and 10dp below, and is registered both as the header
        // view and as a UI handler so it follows the pull state.
        CustomPtrHeader header = new CustomPtrHeader(this);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, DensityUtils.dp2px(this, 15), 0, DensityUtils.dp2px(this, 10));
        header.setPtrFrameLayout(refreshLayout);
        // The header stays open while loading, shows for at least 500 ms and closes over 500 ms,
        // even when the response is faster.
        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.setLoadingMinTime(500);
        refreshLayout.setDurationToCloseHeader(500);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrHandler()
        {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when listView is scrolled to its top.
                return PtrHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadFirstPage();
            }
        });

        backView = (ImageView) findViewById(R.id.back);
        emptyImage = (ImageView) findViewById(R.id.image_view);
        emptyLayout = (LinearLayout) findViewById(R.id.background_layout);
        backView.setOnClickListener(clickListener);
        backTopButton.setOnClickListener(clickListener);
        titleView = (TextView) findViewById(R.id.title_center);
        titleView.setText(R.string.phase_out);
        adapter = new PhaseAdapter(this, phaseList);
        listView.setAdapter(adapter);
        listView.setScrolltopListener(this);
        listView.setOnLoadMoreListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The position is used as an index into phaseList without adjustment.
                bundle.putString("activity_id", phaseList.get(position).getId());
                showActivity(PhaseActivity.this, DetailsFragmentActivity.class, bundle);
            }
        });
    }

    /**
     * Does nothing while any request is in flight. Otherwise it disables load-more, marks refresh
     * mode and fetches from offset 0, so the response replaces the list.
     */
    private void loadFirstPage() {
        if (loading == false) {
            listView.setLoadMoreEnabled(false);
            loading = true;
            refreshing = true;
            requestPhases(app.getToken(), productId,0);
        }
    }

    /**
     * 列表滚动的回调
     */
    @Override
    public void onScroll(int scrollheight, int scrollheight2) {
        // Example: on a 1920 px tall screen the button appears once scrollheight2 reaches 3840 and
        // hides below that. The first argument is not used.
        if (scrollheight2 >= screenHeight * 2) {
            scrollHelper.show(this, backTopButton);
            backTopButton.setVisibility(View.VISIBLE);
        } else {
            backTopButton.setVisibility(View.GONE);
            scrollHelper.hide(this, backTopButton);
        }
    }

    /**
     * Append mode: with 20 phases loaded, start is 20 and the response is added after them.
     */
    @Override
    public void onLoadMore() {
        if (loading == false) {
            refreshing = false;
            loading = true;
            requestPhases(app.getToken(), productId, (int) phaseList.size());
        }
    }

    ClickDebounceListener clickListener = new ClickDebounceListener()
    {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    exit();
                    break;
                case R.id.back_top:
                    listView.setSelection(0);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 请求获奖名单
     * @param token
     * @param product_id
     * @param start
     */
    private void requestPhases(String token, String product_id, int start) {
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("token", token);
        params.put("product_id", product_id);
        params.put("start", start);
        OkHttpUtils
                .postString()
                .tag(this)
                .url("https://api.shop.example/v1/activity/history/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback<ProtocolPhase>(new GsonSerializer()) {
                    @Override
                    public void onResponse(ProtocolPhase response, int id) {
                        // A null response or a code other than "0" leaves the list as it was.
                        // refreshComplete and the reset of loading still run below, so a failed
                        // page never blocks the next pull.
                        if (response != null && response.getCode().equals("0")) {
                            if (refreshing) phaseList.clear();
                            // A missing data or list throws here and is only printed, so the
                            // refresh still completes.
                            try {
                                phaseList.addAll(response.getData().getList());
                                adapter.notifyDataSetChanged();
                                // hasNextPage and the un_data drawable let ListEmptyHelper switch
                                // between the list, the empty image and the load-more state.
                                ListEmptyHelper.updateListState(phaseList, emptyImage, emptyLayout, listView, response.getData().getHasNextPage(), getResources().getDrawable(R.mipmap.un_data));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        refreshLayout.refreshComplete();
                        loading = false;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Clears loading first so a retry is possible. loadMoreFailed is shown
                        // only when items are already listed, and ListEmptyHelper receives the
                        // list so it can decide whether to show the no-network image.
                        loading = false;
                        refreshLayout.refreshComplete();
                        if (phaseList.size() > 0) {
                            listView.loadMoreFailed();
                        }
                        ListEmptyHelper.showNoNetworkImage(PhaseActivity.this, phaseList, emptyImage, emptyLayout);
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), PhaseActivity.this);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the "Login" flag is "1", reloads from 0 only if the list is empty and then removes
        // the flag. This path sets neither loading nor refreshing.
        if (LoginPrefs.getString(this, "Login", "").equals("1")) {
            if (phaseList.size() <= 0)
            requestPhases(app.getToken(), productId, 0);
            LoginPrefs.remove(this, "Login");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels in-flight page requests tagged with this activity.
        OkHttpUtils.getInstance().cancelTag(this);
    }
}
