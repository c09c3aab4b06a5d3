/*
 * Shows a pull-to-refresh, paged list of users fetched from the invite list endpoint. A delayed
 * autoRefresh in onCreate fires the PtrHandler's onRefreshBegin, which calls refresh. Scrolling to
 * the end calls onLoadMore. Both set isLoading and call loadInvites, whose callback either
 * replaces or appends to the shared users list that the adapter displays. isLoading blocks a
 * second request until a callback finishes, and isRefreshing tells the callback whether to clear
 * the list first. Scroll offsets reported by the list show or hide a back-to-top button, and
 * requests tagged with the activity are cancelled on destroy.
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
import com.cynodor.adapter.InviteListAdapter;
import com.cynodor.bean.ProtocolInvateList;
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

public class InvateFriendsListActivity extends BaseActivity implements LoadMoreListView.ScrollListener, LoadMoreListView.OnLoadMoreListener {

    private TextView titleText;
    private ImageView backButton;
    private LoadMoreListView listView;
    private InviteListAdapter adapter;
    /**
     * True from the moment refresh or onLoadMore starts a request until that request's response or
     * error callback runs, so overlapping requests are skipped.
     */
    private boolean isLoading;
    /**
     * Set by whichever method started the last request: true means the response replaces the rows
     * (offset 0), false means it is appended.
     */
    private boolean isRefreshing;
    private PtrClassicFrameLayout refreshLayout;
    /**
     * Backing list given to the adapter in initViews; the response callback clears and fills it in
     * place and then calls notifyDataSetChanged.
     */
    private ArrayList<ProtocolInvateList.Data.User> users = new ArrayList<>();
    private int screenWidth;
    /**
     * Read from the default display in onCreate; only the height is used, as the back-to-top
     * threshold in onScroll.
     */
    private int screenHeight;
    private AnimationHelper backTopHelper;
    private Button backTopButton;
    private DDApplication app;
    private ImageView emptyImage;
    private LinearLayout backgroundLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.person);
            app = (DDApplication) getApplication();
            WindowManager m = getWindowManager();
            Display d = m.getDefaultDisplay();
            screenWidth = d.getWidth();
            screenHeight = d.getHeight();
            backTopHelper = new AnimationHelper();
            initViews();
            // refreshLayout is assigned inside initViews, so that call must come first. The
            // delayed autoRefresh triggers onRefreshBegin, which performs the first load.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.autoRefresh(true);
                }
            }, 150);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_web_view_frame);
        backTopButton = (Button) findViewById(R.id.back_top);
        listView = (LoadMoreListView) findViewById(R.id.load_more_list_view);
        listView.setScrolltopListener(this);
        CustomPtrHeader header = new CustomPtrHeader(this);
        // The header spans the full width and wraps its height; the 15dp top and 10dp bottom
        // padding are converted to pixels for this screen's density.
        header.setLayoutParams(new com.cynodor.cube.PtrFrameLayout.LayoutParams(com.cynodor.cube.PtrFrameLayout.LayoutParams.MATCH_PARENT, com.cynodor.cube.PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, DensityUtils.dp2px(this, 15), 0, DensityUtils.dp2px(this, 10));
        header.setPtrFrameLayout(refreshLayout);
        // The header stays visible while refreshing, the refresh is shown for at least 500 ms, and
        // the header takes 500 ms to close.
        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.setLoadingMinTime(500);
        refreshLayout.setDurationToCloseHeader(500);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
                                             View header) {
                // A pull-down may start only when the library helper finds that listView cannot
                // scroll further up.
                return PtrHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refresh();
            }
        });
        backButton = (ImageView) findViewById(R.id.back);
        emptyImage = (ImageView) findViewById(R.id.image_view);
        backgroundLayout = (LinearLayout) findViewById(R.id.background_layout);
        backButton.setOnClickListener(clickListener);
        backTopButton.setOnClickListener(clickListener);
        titleText = (TextView) findViewById(R.id.title_center);
        titleText.setText("我的邀请");
        // The adapter is given the same users list that the request callback later clears and
        // fills.
        adapter = new InviteListAdapter(this, users);
        listView.setAdapter(adapter);
        listView.setScrolltopListener(this);
        listView.setOnLoadMoreListener(this);
    }

    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.back_top:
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

    /**
     * Ignored while a request is in flight. Otherwise it re-enables load-more on the list and
     * fetches from offset 0 with isRefreshing set, so the old rows are dropped only once a
     * successful response arrives.
     */
    private void refresh() {
        if (!isLoading) {
            listView.setNoMoreData(false);
            isLoading = true;
            isRefreshing = true;
            loadInvites(app.getToken(), 0);
        }
    }

    @Override
    public void onLoadMore() {
        if (!isLoading) {
            isRefreshing = false;
            isLoading = true;
            // The offset is the number of rows already shown: with 20 users loaded, the next
            // request asks for start 20.
            loadInvites(app.getToken(), users.size());
        }
    }

    /**
     * Posts the token and start offset, signed by RequestSigner, as a text/plain body. The request
     * is tagged with this activity so onDestroy can cancel it, and the reply is parsed by Gson
     * into ProtocolInvateList.
     */
    private void loadInvites(String token, int start) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("start", start);
        OkHttpUtils.postString().tag(this)
                .url("https://api.service.example/v1/invite/list/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params)).build()
                .execute(new FastCallback(new GsonSerializer()) {

                    @Override
                    public void onResponse(Object o, int id) {
                        handleResponse((ProtocolInvateList) o, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // On failure the flag is cleared and the header closed. The load-more
                        // failed state is shown only when rows already exist, and the no-network
                        // image and error message are then passed the current users list and
                        // views.
                        isLoading = false;
                        refreshLayout.refreshComplete();
                        if (users.size() > 0)
                            listView.loadMoreFailed();
                        ListEmptyHelper.showNoNetworkImage(InvateFriendsListActivity.this, users, emptyImage, backgroundLayout);
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), InvateFriendsListActivity.this);
                    }

                    public void handleResponse(ProtocolInvateList response, int id) {
                        // Only a response code of "0" counts as success. A null response or any
                        // other code leaves the rows unchanged, but still reaches the header close
                        // and flag reset below.
                        if (response != null && response.getCode().equals("0")) {
                            // The list is cleared only here, after success, so a failed refresh
                            // keeps the old rows visible.
                            if (isRefreshing)
                                users.clear();
                            try {
                                users.addAll(response.getData().getList());
                                adapter.notifyDataSetChanged();
                                // Passes the server's hasNextPage flag and the empty-state
                                // drawable, along with the list and views, to decide the empty
                                // image and the load-more state.
                                ListEmptyHelper.updateListState(users, emptyImage, backgroundLayout, listView, response.getData().getHasNextPage(), getResources().getDrawable(R.mipmap.un_data));
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        // These run for every response, whatever the code, so each request ends
                        // the loading state and closes the header.
                        refreshLayout.refreshComplete();
                        isLoading = false;
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh login is flagged in the preferences; reload once and clear the flag
        if (LoginPrefs.getString(InvateFriendsListActivity.this, "Login", "").equals("1")) {
            if (users.size() <= 0)
                loadInvites(app.getToken(), 0);
            LoginPrefs.remove(InvateFriendsListActivity.this, "Login");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any request started with tag(this) in loadInvites.
        OkHttpUtils.getInstance().cancelTag(this);
    }

    @Override
    public void onScroll(int scrollheight, int scrollheight2) {
        // The second offset is compared against twice the screen height: on a screen 1920 pixels
        // tall, the button appears at 3840 and hides below it.
        if (scrollheight2 >= (screenHeight * 2)) {
            backTopHelper.show(this, backTopButton);
            backTopButton.setVisibility(View.VISIBLE);
        } else {
            backTopButton.setVisibility(View.GONE);
            backTopHelper.hide(this, backTopButton);
        }
    }
}
