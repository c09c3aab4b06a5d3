/*
 * Shows the goods of one classification as a list or a grid, loaded page by page from a server
 * with sort, certification and brand filters picked in a drop-down menu. onCreate reads the intent
 * extras, builds the menu panels and the content view, then schedules an automatic
 * pull-to-refresh. The refresh handler calls reloadData, and scrolling to the end calls
 * onLoadMore; both go through requestActivities, which posts signed parameters and merges the
 * reply into activityList, authList and brandList. The flags loadingRequest, refreshing and
 * loadingMore decide whether a reply replaces or extends these lists. Switching between list and
 * grid rebinds the pull handler and carries the scroll position across.
 */
package com.cynodor.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.adapter.ClassifyGoodsAdapter;
import com.cynodor.adapter.DropDownAdapter;
import com.cynodor.adapter.FilterAdapter;
import com.cynodor.bean.ProtocolClassifyFilter;
import com.cynodor.request.RequestSigner;
import com.cynodor.request.json.JsonUtil;
import com.cynodor.cube.CustomPtrHeader;
import com.cynodor.cube.PtrClassicFrameLayout;
import com.cynodor.cube.PtrHandler;
import com.cynodor.cube.PtrFrameLayout;
import com.cynodor.network.AnimationHelper;
import com.cynodor.network.DensityUtils;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.ListEmptyHelper;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.tools.LogUtil;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.DropDownMenu;
import com.cynodor.view.widget.LoadMoreGridView;
import com.cynodor.view.widget.LoadMoreListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * 分类详情
 */
public class ClassificationDetailGoodsActivity extends BaseActivity implements AdapterView.OnItemClickListener, DropDownMenu.SwitchListGridListener, DropDownMenu.TabClickListener,
        LoadMoreListView.ScrollListener, LoadMoreListView.OnLoadMoreListener {
    private TextView titleView;
    private ImageView backButton;
    private GridView authGrid;
    private GridView filterGrid;
    private LoadMoreListView goodsList;
    private LoadMoreGridView goodsGrid;
    private Button backTopButton;
    private ImageButton addHomeButton;
    private ImageView placeholderImage;
    private LinearLayout placeholderLayout;
    private PtrClassicFrameLayout refreshLayout;
    DropDownMenu dropDownMenu;
    /**
     * Four tab titles handed to dropDownMenu; tabViews must hold one view per title in the same
     * order. Index 0 is reused as the tab text when the first sort item is picked.
     */
    private String[] tabTitles = {"\u7efc\u5408\u6392\u5e8f", "\u8ba4\u8bc1", "\u54c1\u724c", ""};
    private List<View> tabViews = new ArrayList<>();

    /**
     * The order of these titles is the order of the orderType codes, because the clicked position
     * is sent as order_type.
     */
    private List<String> sortTitles; // 综合排序

    /**
     * Both goods adapters are built on this same list, so one load fills the list view and the
     * grid view together.
     */
    private ArrayList<ProtocolClassifyFilter.Data.Classify> activityList = new ArrayList<>();
    private ArrayList<ProtocolClassifyFilter.Data.Auth> authList = new ArrayList<>(); // 认证
    private ArrayList<ProtocolClassifyFilter.Data.Auth> brandList = new ArrayList<>(); // 品牌

    private DropDownAdapter sortAdapter;
    private ClassifyGoodsAdapter goodsGridAdapter; // 九宫格
    private ClassifyGoodsAdapter goodsListAdapter; // 列表
    private FilterAdapter authAdapter; // 认证
    private FilterAdapter filterAdapter; // 品牌

    /**
     * Sent as classify_id and also used as the key when the current classification is saved under
     * add_home.
     */
    private String classifyId = ""; // 分类Id
    private String titleCenter = "";
    /**
     * Comma-separated certification ids built in onFilterConfirmed; empty means no certification
     * filter.
     */
    private String authIds = ""; // 认证id
    private String orderType = "0"; // 排序：0综合 1最热 2人气 3总需人数 4价格 5最新
    // 6进度
    private String brandIds = ""; // 品牌ID
    /**
     * Only set here and sent as category with every request.
     */
    private String categoryId = "0"; // 分类id
    private String statusFilter = "0";
    private String keyword = "";
    private String typeFilter = "0";
    /**
     * Starts false, so the list view is shown and bound to pull-to-refresh first; it decides which
     * view gets scroll resets and the pull handler.
     */
    private boolean gridMode; // 是否9宫格
    /**
     * Position carried from one view to the other on a list/grid switch; reloadData resets it to
     * 0.
     */
    private int scrollPosition;
    /**
     * Guards against overlapping requests: reloadData and onLoadMore do nothing while it is true,
     * and both response callbacks clear it.
     */
    private boolean loadingRequest; // 列表true为重新加载或者滑动加载等

    /**
     * When true, the next successful response clears every list before appending, so a refresh
     * replaces the data instead of extending it.
     */
    private boolean refreshing; // true为下拉刷新

    private DDApplication app;
    private AnimationHelper backTopAnimator;

    private int screenWidth;
    private int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_classification_detail_goods);
        app = (DDApplication) getApplication();

        // Sort titles must exist before initViews hands them to the sort adapter.
        initSortTitles();

        // Runs before initViews so classifyId and the filters are set before the first request is
        // scheduled.
        readIntentExtras();

        initViews();

        // Needs refreshLayout, which initViews creates, so this call must come last.
        scheduleRefresh(); // 获取数据
    }

    /**
     * Seven entries whose positions 0 to 6 become the orderType values 0 to 6.
     */
    private void initSortTitles() {
        sortTitles = new ArrayList<>();
        sortTitles.add("\u7efc\u5408\u6392\u5e8f");
        sortTitles.add("\u6700\u70ed");
        sortTitles.add("\u4eba\u6c14");
        sortTitles.add("\u603b\u9700\u4eba\u6570(\u4ece\u9ad8\u5230\u4f4e)");
        sortTitles.add("\u4ef7\u683c(\u9ad8\u5230\u4f4e)");
        sortTitles.add("\u6700\u65b0");
        sortTitles.add("\u8fdb\u5ea6");
    }

    /**
     * Without extras, every filter keeps its declared default. The id and title are also copied
     * into filterData so add_home can save them.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            titleView = (TextView) findViewById(R.id.title_center);

            titleCenter = bundle.getString("title_center", "");
            titleView.setText(titleCenter);

            classifyId = bundle.getString("classify_id", "");
            statusFilter = bundle.getString("status", "0");
            keyword = bundle.getString("keyword", "");
            typeFilter = bundle.getString("type", "0");

            filterData.setClassify_id(classifyId);
            filterData.setCategory_name(titleCenter);
        }
    }

    /**
     * Builds the three menu panels (sort list, certification grid, brand grid) and the content
     * view holding both goods views and the refresh frame, and routes their clicks to this
     * activity.
     */
    private void initViews() {
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();
        screenWidth = d.getWidth();
        screenHeight = d.getHeight();

        backTopAnimator = new AnimationHelper();

        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(clickListener);
        // 综合排序
        ListView zonghe_listview = new ListView(this);
        sortAdapter = new DropDownAdapter(this, sortTitles);
        zonghe_listview.setDividerHeight(0);
        zonghe_listview.setAdapter(sortAdapter);
        // 认证
        View authentication_layout = getLayoutInflater().inflate(R.layout.authentication_layout, null);
        authGrid = (GridView) authentication_layout.findViewById(R.id.gridview);
        TextView reset_authentication = (TextView) authentication_layout.findViewById(R.id.reset_authentication);
        TextView confirm_authentication = (TextView) authentication_layout.findViewById(R.id.confirm_authentication);
        authGrid.setOnItemClickListener(this);
        reset_authentication.setOnClickListener(clickListener);
        confirm_authentication.setOnClickListener(clickListener);
        authAdapter = new FilterAdapter(this, authList);
        authGrid.setAdapter(authAdapter);

        // 品牌
        View filter_layout = getLayoutInflater().inflate(R.layout.filter_layout, null);
        filterGrid = (GridView) filter_layout.findViewById(R.id.gridview);
        TextView reset_filter = (TextView) filter_layout.findViewById(R.id.reset_filter);
        TextView confirm_filter = (TextView) filter_layout.findViewById(R.id.confirm_filter);
        filterGrid.setOnItemClickListener(this);
        reset_filter.setOnClickListener(clickListener);
        confirm_filter.setOnClickListener(clickListener);
        filterAdapter = new FilterAdapter(this, brandList);
        filterGrid.setAdapter(filterAdapter);

        // 九宫格图
        View list_grid = getLayoutInflater().inflate(R.layout.list_grid, null);

        placeholderImage = (ImageView) list_grid.findViewById(R.id.image_view);
        placeholderLayout = (LinearLayout) list_grid.findViewById(R.id.background_layout);

        addHomeButton = (ImageButton) list_grid.findViewById(R.id.add_home);
        addHomeButton.setOnClickListener(clickListener);
        backTopButton = (Button) list_grid.findViewById(R.id.back_top);
        backTopButton.setOnClickListener(clickListener);
        goodsGrid = (LoadMoreGridView) list_grid.findViewById(R.id.app_grid);
        // The last argument picks the grid layout (true) or the list layout (false); both adapters
        // share activityList.
        goodsGridAdapter = new ClassifyGoodsAdapter(this, activityList, true);
        goodsGrid.setAdapter(goodsGridAdapter);
        goodsGrid.setOnItemClickListener(this);
        goodsGrid.setOnLoadMoreListener(this);
        goodsGrid.setScrolltopListener(this);

        // 列表
        goodsList = (LoadMoreListView) list_grid.findViewById(R.id.app_list);
        goodsListAdapter = new ClassifyGoodsAdapter(this, activityList, false);
        goodsList.setAdapter(goodsListAdapter);
        goodsList.setOnItemClickListener(this);
        goodsList.setOnLoadMoreListener(this);
        goodsList.setScrolltopListener(this);

        // 添加刷新下载
        refreshLayout = (PtrClassicFrameLayout) list_grid.findViewById(R.id.rotate_header_web_view_frame);
        // The header is both the refresh frame's header view and its UI handler, so it follows
        // pull and refresh states.
        final CustomPtrHeader header = new CustomPtrHeader(this);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, DensityUtils.dp2px(this, 15), 0, DensityUtils.dp2px(this, 10));
        header.setPtrFrameLayout(refreshLayout);

        refreshLayout.setKeepHeaderWhenRefresh(true);
        // The refresh indicator stays at least 500 ms and closes over 500 ms, even when the reply
        // is faster.
        refreshLayout.setLoadingMinTime(500);
        refreshLayout.setDurationToCloseHeader(500);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);

        // Binds the list first, matching the initial gridMode of false.
        bindPtrHandler(goodsList);
        tabViews.add(zonghe_listview);
        tabViews.add(authentication_layout);
        tabViews.add(filter_layout);
        // The brand panel is added twice so that the fourth, blank title also has a view.
        tabViews.add(filter_layout);

        dropDownMenu = (DropDownMenu) findViewById(R.id.dropDownMenu);
        // 实现了综合排序一级界面的二级功能
        zonghe_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sortAdapter.setSelectedPosition(position);
                // 将所选条目设置给一级标题
                String tabText;
                // Position 0 shows the tab's own first title; any other position shows the picked
                // sort title.
                if (position == 0) {
                    tabText = tabTitles[0];
                } else {
                    tabText = sortTitles.get(position);
                }
                // Text from a parenthesis onward is dropped so the tab shows only the part before
                // it, for example "A(B)" becomes "A".
                if (tabText.contains("(")) {
                    String tabText2 = tabText.substring(0, tabText.indexOf("("));
                    dropDownMenu.setTabText(tabText2);
                } else {
                    dropDownMenu.setTabText(tabText);
                }

                dropDownMenu.closeMenu();

                // The position becomes the sort code sent to the server, for example position 4
                // gives "4".
                orderType = "" + position;
                // Jumps the visible view back to the top so the newly sorted results are seen from
                // the start.
                if (gridMode) {
                    goodsGrid.setSelection(0);
                    goodsGrid.setmSelectionPosition(0);
                } else {
                    goodsList.setSelection(0);
                    goodsList.setmSelectionPosition(0);
                }
                scheduleRefresh();
            }
        });
        dropDownMenu.setDropDownMenu(Arrays.asList(tabTitles), tabViews, list_grid);

        dropDownMenu.setOnSwitchListGridListener(this);
        dropDownMenu.setOnTabClickListener(this);
    }

    /**
     * Posts autoRefresh to run after 150 ms. autoRefresh starts the refresh frame, whose handler
     * then calls reloadData, so every filter change reloads from the first page.
     */
    private void scheduleRefresh() {
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh(true);
            }
        }, 150);
    }

    /**
     * Clears the no-more-data state on both views and sets loadingMore to false so certification
     * and brand lists are filled again, then requests from start 0 with an empty last id.
     */
    private void reloadData() {
        if (!loadingRequest) {
            goodsList.setNoMoreData(false);
            goodsGrid.setNoMoreData(false);

            loadingMore = false;

            scrollPosition = 0;
            loadingRequest = true;
            refreshing = true;
            requestActivities(this.app.getToken(), keyword, typeFilter, classifyId, categoryId, brandIds, authIds, orderType, statusFilter, this.app.getLongitude(),
                    this.app.getLatitude(), this.app.getCityId(), this.app.getCityLevel(), 0, "");
        }
    }

    /**
     * Requests the next page with start equal to the current item count and the last loaded item's
     * id, for example 20 items give start 20 and the id of item 19. refreshing is set to false so
     * results are appended.
     */
    @Override
    public void onLoadMore() {
        if (!loadingRequest) {
            refreshing = false;
            loadingRequest = true;
            loadingMore = true;

            requestActivities(this.app.getToken(), keyword, typeFilter, classifyId, categoryId, brandIds, authIds, orderType, statusFilter, this.app.getLongitude(),
                    this.app.getLatitude(), this.app.getCityId(), this.app.getCityLevel(), activityList.size(), activityList.get(activityList.size() - 1).getId());
        }
    }

    /**
     * @param lastId     上次加载到最后的id
     */
    private void requestActivities(String token, String keyword, String type, String classify_id, String category, String brand_id, String auth_id,
                                   String order_type, String status, String longitude, String latitude, String city_id, String city_level, int start,
                                   String lastId) {

        LogUtil.logError("ssss", "order_type:" + order_type + "    auth_id:" + auth_id + "    brand_id:" + brand_id);

        // Every filter is sent on each request; the map is signed and sent as a text/plain body,
        // tagged with this activity so onDestroy can cancel it.
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("keyword", keyword);
        params.put("type", type);
        params.put("classify_id", classify_id);
        params.put("category", category);
        params.put("brand_id", brand_id);
        params.put("auth_id", auth_id);
        params.put("order_type", order_type);
        params.put("status", status);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        params.put("city_id", city_id);
        params.put("city_level", city_level);
        params.put("start", start);
        params.put("last_id", lastId);

        OkHttpUtils.postString().url("https://api.shop.example/v1/activity/list/").tag(this).mediaType(MediaType.parse("text/plain; charset=utf-8")).content(RequestSigner.sign(this, params)).build()
                .execute(new FastCallback<ProtocolClassifyFilter>(new GsonSerializer()) {

                    @Override
                    public void onResponse(ProtocolClassifyFilter response, int id) {
                        if (response != null) {
                            // Clearing happens before the code check, so a refresh whose reply has
                            // a code other than "0" leaves every list empty.
                            if (refreshing) {
                                activityList.clear();
                                authList.clear(); // 清除认证
                                brandList.clear(); // 品牌
                                goodsGridAdapter.notifyDataSetChanged();
                                goodsListAdapter.notifyDataSetChanged();
                                authAdapter.notifyDataSetChanged();
                                filterAdapter.notifyDataSetChanged();
                            }

                            // Only code "0" adds data; any other code skips straight to completing
                            // the refresh.
                            if (response.getCode().equals("0")) {
                                try {
                                    // Certification and brand options are taken only from
                                    // first-page replies, so later pages do not duplicate them.
                                    if (!loadingMore) {
                                        // 添加认证
                                        authList.addAll(response.getData().getAuth_list());
                                        // 品牌
                                        brandList.addAll(response.getData().getBrand_list());
                                    }
                                    // 全部内容进列表
                                    activityList.addAll(response.getData().getList());

                                    // Rebinds the pull handler to the visible view and notifies
                                    // its adapter of the new items.
                                    showGridOrList();

                                    authAdapter.updateAuths(authList); // 设置好认证适配器

                                    filterAdapter.updateAuths(brandList); // 通知品牌适配器

                                    // Both views are updated with the empty-state placeholder and
                                    // the server's has-next-page flag, so either can take over
                                    // after a switch.
                                    ListEmptyHelper.updateListState(activityList, placeholderImage, placeholderLayout, goodsList, response.getData().getHasNextPage(),
                                            getResources().getDrawable(R.mipmap.un_huodong));

                                    ListEmptyHelper.updateGridState(activityList, placeholderImage, placeholderLayout, goodsGrid, response.getData().getHasNextPage(),
                                            getResources().getDrawable(R.mipmap.un_huodong));

                                } catch (Exception e) {
                                    // An exception while merging is only printed; the refresh
                                    // still completes and the loading flag is still cleared below.
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Also reached for a null response, so loadingRequest is released after
                        // every reply.
                        refreshLayout.refreshComplete();
                        loadingRequest = false;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // The loading flag is cleared before anything else so a retry can start.
                        // Load-more failure is shown only when items are already listed; an empty
                        // list gets the no-network placeholder instead.
                        loadingRequest = false;
                        refreshLayout.refreshComplete();
                        if (activityList.size() > 0) {
                            goodsList.loadMoreFailed();
                            goodsGrid.loadMoreFailed();
                        }

                        ListEmptyHelper.showNoNetworkImage(ClassificationDetailGoodsActivity.this, activityList, placeholderImage, placeholderLayout);

                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), ClassificationDetailGoodsActivity.this);
                    }
                });
    }

    // 条目的点击监听
    ClickDebounceListener clickListener = new ClickDebounceListener() {

        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.back_top:
                    if (gridMode) {
                        goodsGrid.setSelection(0);
                        goodsGrid.setmSelectionPosition(0);
                    } else {
                        goodsList.setSelection(0);
                        goodsList.setmSelectionPosition(0);
                    }
                    break;
                // Reset clears the certification selection and ids but does not reload; the list
                // changes only after confirm.
                case R.id.reset_authentication:
                    authAdapter.clearSelection();
                    authAdapter.notifyDataSetChanged();

                    authIds = "";
                    break;
                case R.id.confirm_authentication:
                    // The visible view is scrolled to the top before the filtered reload, as in
                    // the sort handler.
                    if (gridMode) {
                        goodsGrid.setSelection(0);
                        goodsGrid.setmSelectionPosition(0);
                    } else {
                        goodsList.setSelection(0);
                        goodsList.setmSelectionPosition(0);
                    }
                    onFilterConfirmed(R.id.confirm_authentication);
                    break;
                case R.id.back:
                    exit();
                    break;
                case R.id.reset_filter:
                    filterAdapter.clearSelection();
                    filterAdapter.notifyDataSetChanged();

                    brandIds = "";
                    break;
                case R.id.confirm_filter:
                    if (gridMode) {
                        goodsGrid.setSelection(0);
                        goodsGrid.setmSelectionPosition(0);
                    } else {
                        goodsList.setSelection(0);
                        goodsList.setmSelectionPosition(0);
                    }
                    onFilterConfirmed(R.id.confirm_filter);
                    break;
                case R.id.add_home:
                    // 保存数据
                    String cartJson = LoginPrefs.getString(ClassificationDetailGoodsActivity.this, "cartData", "");
                    if (!StringUtil.isEmpty(cartJson)) {
                        cartMap = JsonUtil.toMap(cartJson);
                    }
                    cartMap.put(classifyId, filterData);
                    LoginPrefs.putString(ClassificationDetailGoodsActivity.this, "cartData", JsonUtil.toJson(cartMap));
                    ToastUtil.showToast(ClassificationDetailGoodsActivity.this, getResources().getString(R.string.add_home));
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back first closes an open drop-down menu and only leaves the screen when none is
        // showing.
        if (dropDownMenu.isShowing()) {
            dropDownMenu.closeMenu();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Commits the adapter's selection, closes the menu, rebuilds the id string and schedules a
     * reload. The map keys are positions into the matching list, so ids come out in the order the
     * map yields its entries.
     */
    private void onFilterConfirmed(int viewId) {
        switch (viewId) {
            case R.id.confirm_authentication:
                authAdapter.commitSelection();
                dropDownMenu.closeMenu();

                // The shared buffer is emptied first; entries whose value is true contribute "id,"
                // and the trailing comma is cut below, for example ids a and c give "a,c".
                selectedIdBuffer.setLength(0);
                for (Map.Entry<Integer, Boolean> entry : authAdapter.getInitialMap().entrySet()) {
                    if (entry.getValue().booleanValue()) {
                        selectedIdBuffer.append(authList.get(entry.getKey()).getId()).append(",");
                    }
                }
                // An empty buffer means nothing was selected, so the filter is cleared instead of
                // cutting a character.
                if (selectedIdBuffer.length() > 0) {
                    authIds = selectedIdBuffer.substring(0, selectedIdBuffer.length() - 1);
                } else {
                    authIds = "";
                }
                scheduleRefresh();
                break;
            case R.id.confirm_filter:
                filterAdapter.commitSelection();
                dropDownMenu.closeMenu();


                selectedIdBuffer.setLength(0);
                for (Map.Entry<Integer, Boolean> entry : filterAdapter.getInitialMap().entrySet()) {
                    if (entry.getValue().booleanValue()) {
                        selectedIdBuffer.append(brandList.get(entry.getKey()).getId()).append(",");
                    }
                }
                if (selectedIdBuffer.length() > 0) {
                    brandIds = selectedIdBuffer.substring(0, selectedIdBuffer.length() - 1);
                } else {
                    brandIds = "";
                }
                scheduleRefresh();
                break;
        }
    }

    /**
     * The handler captures the given view, so pull-to-refresh starts only when that view can be
     * pulled down; it must be rebound to whichever view is visible.
     */
    private void bindPtrHandler(final View view) {

        refreshLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrHandler.checkContentCanBePulledDown(frame, view, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                reloadData();
            }
        });
    }

    /**
     * Shows one goods view and hides the other without changing scroll position; used after each
     * reply.
     */
    public void showGridOrList() {
        if (gridMode) {
            bindPtrHandler(goodsGrid);
            goodsGrid.setVisibility(View.VISIBLE);
            goodsList.setVisibility(View.GONE);
            goodsGridAdapter.notifyDataSetChanged();
        } else {
            bindPtrHandler(goodsList);
            goodsList.setVisibility(View.VISIBLE);
            goodsGrid.setVisibility(View.GONE);
            goodsListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Like showGridOrList, but also restores scrollPosition on the newly shown view, with negative
     * values clamped to 0. Exceptions are only printed.
     */
    public void setGridMode(boolean isGridView) {
        gridMode = isGridView;

        try {
            if (isGridView) {
                bindPtrHandler(goodsGrid);

                goodsGrid.setVisibility(View.VISIBLE);
                goodsList.setVisibility(View.GONE);
                goodsGridAdapter.notifyDataSetChanged();

                if (scrollPosition < 0) {
                    scrollPosition = 0;
                }
                goodsGrid.setSelection(scrollPosition);
            } else {
                bindPtrHandler(goodsList);

                goodsList.setVisibility(View.VISIBLE);
                goodsGrid.setVisibility(View.GONE);
                goodsListAdapter.notifyDataSetChanged();

                if (scrollPosition < 0) {
                    scrollPosition = 0;
                }
                goodsList.setSelection(scrollPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reused by both confirm branches of onFilterConfirmed, which empty it before each use.
     */
    private StringBuffer selectedIdBuffer = new StringBuffer();

    /**
     * Copies the saved selection position from the view being left to the view being shown before
     * switching.
     */
    @Override
    public void onSwitchListGrid(boolean isGridView) {

        // 切换前保留当前滚动位置
        if (isGridView){
            scrollPosition = goodsList.getmSelectionPosition();
            goodsGrid.setmSelectionPosition(scrollPosition);
        }else {
            scrollPosition = goodsGrid.getmSelectionPosition();
            goodsList.setmSelectionPosition(scrollPosition);
            // When the grid's position is 8, the next list scroll event adds one to the list's
            // first visible index.
            if (goodsGrid.getmSelectionPosition() == 8){
                needsListRecheck = true;
            }
        }
        setGridMode(isGridView);
    }

    /**
     * Shared by the two filter grids and the two goods views. A filter click flips both the
     * checkbox and the adapter's selected flag for that position; the ids only change when confirm
     * is pressed.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == authGrid) {
            toggleCheckBox(view);

            HashMap<Integer, Boolean> isSelected = authAdapter.getSelectedMap();

            if (isSelected.get(position).booleanValue()) {
                isSelected.put(position, false);
                authAdapter.setSelectedMap(isSelected);
            } else {
                isSelected.put(position, true);
                authAdapter.setSelectedMap(isSelected);
            }
        } else if (parent == filterGrid) {

            toggleCheckBox(view);

            HashMap<Integer, Boolean> isSelected = filterAdapter.getSelectedMap();

            if (isSelected.get(position).booleanValue()) {
                isSelected.put(position, false);
                filterAdapter.setSelectedMap(isSelected);
            } else {
                isSelected.put(position, true);
                filterAdapter.setSelectedMap(isSelected);
            }
        } else if (parent == goodsList) {
            openActivityDetail(view, position);
        } else if (parent == goodsGrid) {
            openActivityDetail(view, position);
        }
    }

    /**
     * Greys the tapped item's description, marks the item as selected in the shared list and opens
     * DetailsFragmentActivity with its id.
     */
    private void openActivityDetail(View view, int position) {
        TextView goods_description = (TextView) view.findViewById(R.id.goods_description);
        goods_description.setTextColor(getResources().getColor(R.color._9999999));
        activityList.get(position).setSeleted(true);

        // 参数传递
        Bundle bundle = new Bundle();
        bundle.putString("activity_id", activityList.get(position).getId());
        showActivity(this, DetailsFragmentActivity.class, bundle);

    }

    /**
     * Flips the checked state of the item's checkbox so it matches the flag flipped in
     * onItemClick.
     */
    private void toggleCheckBox(View view) {
        CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
        if (cb.isChecked()) {
            cb.setChecked(false);
        } else {
            cb.setChecked(true);
        }
    }

    /**
     * Opening the certification (1) or brand (2) tab redraws its grid; other tabs do nothing here.
     */
    @Override
    public void onTabClick(int position) {
        switch (position) {
            case 1: // 认证 刷新认证数据
                authAdapter.notifyDataSetChanged();
                break;
            case 2: // 品牌
                filterAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests tagged with this activity so their callbacks do not run against a
        // destroyed screen.
        OkHttpUtils.getInstance().cancelTag(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the "Login" preference is "1" and nothing is listed, the first page is requested
        // directly. The flag is then removed, so this happens once per login.
        if (LoginPrefs.getString(this, "Login", "").equals("1")) { // 是否登录了
            if (activityList.size() <= 0) {
                requestActivities(this.app.getToken(), keyword, typeFilter, classifyId, categoryId, brandIds, authIds, orderType, statusFilter, this.app.getLongitude(),
                        this.app.getLatitude(), this.app.getCityId(), this.app.getCityLevel(), 0, "");
            }
            LoginPrefs.remove(this, "Login");
        }
    }

    /**
     * First visible item index from the latest scroll event; it decides whether the back-to-top
     * button shows.
     */
    private int firstVisibleIndex = 0;
    /**
     * Set by onSwitchListGrid and consumed by the next list scroll event, which then adds one to
     * the index.
     */
    private boolean needsListRecheck = false;

    @Override
    public void onScroll(int scrollheight, int scrollheight2) {
        if (gridMode) {
            firstVisibleIndex = goodsGrid.getFirstVisiblePosition();
        } else {
            if (!needsListRecheck) {
                firstVisibleIndex = goodsList.getFirstVisiblePosition();
            } else {
                firstVisibleIndex = goodsList.getFirstVisiblePosition() + 1;
                needsListRecheck = false;
            }
        }
        // The button appears once the first visible index passes 7, for example 8 shows it and 7
        // hides it.
        if (firstVisibleIndex > 7) {
            backTopAnimator.show(this, backTopButton);
            backTopButton.setVisibility(View.VISIBLE);
        } else {
            backTopButton.setVisibility(View.GONE);
            backTopAnimator.hide(this, backTopButton);
        }
    }

    // 当前分类
    private ProtocolClassifyFilter.Data filterData = new ProtocolClassifyFilter().new Data();
    // 保存分类
    private Map<String, Object> cartMap = new HashMap<>();
    /**
     * True only for page loads from onLoadMore; keeps certification and brand options from being
     * appended again.
     */
    private boolean loadingMore = false;
}
