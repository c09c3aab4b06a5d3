/*
 * Shows a paged catalogue of activities for one category, or for a search keyword, in either a
 * list or a grid, with a drop-down menu for sort order, an auth filter and a brand filter.
 * onCreate reads the intent extras, builds the views and menus, then starts a pull-to-refresh. The
 * refresh handler calls refreshData, which sends the current filter state to the activity list
 * endpoint, and handleResponse fills the activities list that both adapters display. Load-more
 * reuses the same request with an offset and the last item's id. The loading, refreshing and
 * appendMode fields are shared by these paths and decide whether results replace the data or
 * extend it.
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
import com.cynodor.adapter.ClassifyServiceAdapter;
import com.cynodor.adapter.DropDownAdapter;
import com.cynodor.adapter.FilterAdapter;
import com.cynodor.bean.ProtocolClassifyFilter;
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
import com.cynodor.tools.LogUtil;
import com.cynodor.tools.StringUtil;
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
 * The activity is the item-click listener for the auth grid, the brand grid, the result list and
 * the result grid, and it also takes view-switch, tab-click, scroll and load-more callbacks from
 * the custom widgets.
 */
public class ClassificationDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener, DropDownMenu.SwitchListGridListener, DropDownMenu.TabClickListener, LoadMoreListView.ScrollListener, LoadMoreListView.OnLoadMoreListener {

    /*-------- Views --------*/
    private LoadMoreGridView gridView;
    /**
     * Only one of listView and gridView is visible at a time, chosen by isGridMode; they are
     * swapped by switchView and showGridOrList.
     */
    private LoadMoreListView listView;
    /**
     * listAdapter and gridAdapter are both built over the same activities list, so every change to
     * it is followed by notifying both.
     */
    private ClassifyServiceAdapter listAdapter;
    private ClassifyServiceAdapter gridAdapter;
    private DDApplication app;

    //筛选相关
    private String[] tabTitles = {"综合排序","认证","品牌",""};
    /**
     * One drop-down content view per tab, in the same order as tabTitles, filled in initViews and
     * handed to dropDownMenu.
     */
    private List<View> tabViews = new ArrayList<>();
    private DropDownAdapter classifyAdapter;
    private FilterAdapter authAdapter;
    private GridView authGrid;
    /**
     * Backing list for both result adapters; it is cleared on refresh and appended to on
     * load-more, and its size and last id drive the paging parameters.
     */
    private ArrayList<ProtocolClassifyFilter.Data.Classify> activities=new  ArrayList<>();
    /**
     * Filled only from first-page responses; a position in this list is the key used in
     * authAdapter's selection maps when ids are collected in applySelection.
     */
    private ArrayList<ProtocolClassifyFilter.Data.Auth> authList=new ArrayList<>();
    /**
     * Same role as authList, for the brand grid and brandAdapter.
     */
    private ArrayList<ProtocolClassifyFilter.Data.Auth> brandList=new ArrayList<>();
    private FilterAdapter brandAdapter;
    private GridView brandGrid;

    /*-------- 变量 --------*/
    private PtrClassicFrameLayout pullRefreshLayout;
    /**
     * The following strings are sent unchanged as request parameters; an empty string means no
     * restriction from that field.
     */
    private String classifyId = "";
    private List<String> sortOptions;
    private String titleCenter = "";
    private int screenWidth, screenHeight;
    /**
     * Comma-separated ids of confirmed auth filters, for example "3,7", or "" when none are
     * confirmed.
     */
    private String authIds = "";
    /**
     * Index of the chosen entry in sortOptions, stored as a string; "0" is the default first
     * entry.
     */
    private String orderType = "0";
    private String brandIds = "";
    private String category = "";
    private String status = "";
    private String keyword = "";
    private String type = "0";
    private AnimationHelper backTopHelper;
    /**
     * Reused buffer for joining filter ids; applySelection empties it with setLength(0) before
     * each use.
     */
    private StringBuffer sb = new StringBuffer();
    private Map<String, Object> requestParams = new HashMap<>();
    /**
     * loading blocks a second refresh or load-more while a request is in flight; it is cleared in
     * both onError and handleResponse.
     */
    private boolean loading;
    /**
     * refreshing tells handleResponse to clear the old data before adding the new page; onLoadMore
     * sets it false.
     */
    private boolean refreshing;
    private ImageButton addHomeButton;
    private Button backTopButton;
    private ImageView emptyImage;
    private LinearLayout emptyLayout;
    /**
     * Debounced handler shared by the back button, the back-to-top button and the reset and
     * confirm buttons of both filter panels.
     */
    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()){
                case R.id.back_top:
                    // Both the platform selection and the view's own stored selection position are
                    // reset, because onSwitchListGrid later reads the stored position to carry it
                    // to the other view.
                    if(isGridMode){
                        gridView.setSelection(0);
                        gridView.setmSelectionPosition(0);
                    }else {
                        listView.setSelection(0);
                        listView.setmSelectionPosition(0);
                    }
                    break;
                // Reset clears the marks and authIds at once but sends no request; new results
                // only load after confirm.
                case R.id.reset_authentication :
                    authAdapter.clearSelection();
                    authAdapter.notifyDataSetChanged();
                    authAdapter.getInitialMap();
                    authIds="";
                    break;
                // Scroll the visible view to the top first, so the refreshed first page is shown
                // from its start.
                case R.id.confirm_authentication:
                    if(isGridMode){
                        gridView.setSelection(0);
                        gridView.setmSelectionPosition(0);
                    }else {
                        listView.setSelection(0);
                        listView.setmSelectionPosition(0);
                    }
                    applySelection(R.id.confirm_authentication);
                    break;
                // Brand reset works like auth reset: brandIds is cleared but nothing is fetched
                // until confirm_filter.
                case R.id.reset_filter:
                    brandAdapter.clearSelection();
                    brandAdapter.notifyDataSetChanged();
                    brandIds="";
                    break;
                case R.id.confirm_filter:
                    if(isGridMode){
                        gridView.setSelection(0);
                        gridView.setmSelectionPosition(0);
                    }else {
                        listView.setSelection(0);
                        listView.setmSelectionPosition(0);
                    }
                    applySelection(R.id.confirm_filter);
                    break;
                case R.id.back:
                    exit();
                    break;
            }
        }
    };
    private TextView titleView;
    private ImageView backButton;
    DropDownMenu dropDownMenu;
    private ImageView classifyImage;

    /**
     * false means list mode, which is also the startup mode, matching the listView binding in
     * initViews.
     */
    private boolean isGridMode = false;
    /**
     * true while a load-more response is expected; handleResponse then skips refilling the filter
     * lists and only appends activities.
     */
    private boolean appendMode = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the sort options must exist before initViews builds their adapter,
        // the extras must be read before initViews checks keyword, and autoRefresh needs the
        // refresh layout that initViews finds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classification_detail_goods);
        app = (DDApplication) getApplication();

        initSortOptions();

        readIntentExtras();

        initViews();
        autoRefresh();
    }

    /**
     * Position in this list becomes orderType, so entry 4, the price sort, sends order_type "4".
     */
    private void initSortOptions() {
        sortOptions = new ArrayList<>();
        sortOptions.add("综合排序");
        sortOptions.add("最热");
        sortOptions.add("人气");
        sortOptions.add("总需人数(从高到低)");
        sortOptions.add("价格(高到低)");
        sortOptions.add("最新");
        sortOptions.add("进度");

    }

    /**
     * Position restored when switching between list and grid; refreshData resets it to 0.
     */
    private int scrollPosition;

    private void readIntentExtras() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Defaults apply per missing key only when a bundle exists; with no extras at all, status
        // stays "" rather than "0".
        if (bundle != null) {
            titleView = (TextView) findViewById(R.id.title_center);
            titleCenter = bundle.getString("title_center", "");
            titleView.setText(titleCenter);
            classifyId = bundle.getString("classify_id", "");
            status = bundle.getString("status", "0");
            keyword = bundle.getString("keyword", "");
            type = bundle.getString("type", "0");

        }

    }

    private void initViews() {
        // The default display's width and height are read once here.
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
        screenWidth = d.getWidth();
        screenHeight = d.getHeight();

        backTopHelper = new AnimationHelper();

        backButton = (ImageView)findViewById(R.id.back);
        backButton.setOnClickListener(clickListener);

        classifyImage=(ImageView)findViewById(R.id.classfiy_img);
        // The classify image is shown only when a non-empty keyword was passed in, that is, for a
        // search.
        if(!StringUtil.isEmpty(keyword)){
            classifyImage.setVisibility(View.VISIBLE);
        }


        /********* DropDown ************/

        //初始化综合排序item
        ListView zonghe_listview = new ListView(this);
        // The sort tab is a plain ListView with no dividers, whose rows come from sortOptions.
        classifyAdapter = new DropDownAdapter(this, sortOptions);
        zonghe_listview.setDividerHeight(0);
        zonghe_listview.setAdapter(classifyAdapter);
        //初始化认证item
        View authentication_layout = getLayoutInflater().inflate(R.layout.authentication_layout, null);
        // The auth panel is a selectable grid over authList with its own reset and confirm
        // buttons; grid item clicks go to onItemClick.
        authGrid = (GridView)authentication_layout.findViewById(R.id.gridview);
        TextView reset_authentication = (TextView)authentication_layout.findViewById(R.id.reset_authentication);
        TextView confirm_authentication = (TextView)authentication_layout.findViewById(R.id.confirm_authentication);
        authGrid.setOnItemClickListener(this);
        reset_authentication.setOnClickListener(clickListener);
        confirm_authentication.setOnClickListener(clickListener);
        authAdapter = new FilterAdapter(this,authList);
        authGrid.setAdapter(authAdapter);
        //初始化 品牌 item
        View filter_layout=getLayoutInflater().inflate(R.layout.filter_layout,null);
        // The brand panel uses a separately inflated layout of the same shape, backed by
        // brandList.
        brandGrid=(GridView) filter_layout.findViewById(R.id.gridview);
        TextView reset_filter=(TextView)filter_layout.findViewById(R.id.reset_filter);
        TextView confirm_filter=(TextView)filter_layout.findViewById(R.id.confirm_filter);
        brandGrid.setOnItemClickListener(this);
        reset_filter.setOnClickListener(clickListener);
        confirm_filter.setOnClickListener(clickListener);
        brandAdapter = new FilterAdapter(this,brandList);
        brandGrid.setAdapter(brandAdapter);

        // list_grid holds the result list, the result grid, the empty-state views, the back-to-top
        // button and the refresh layout; it becomes the drop-down menu's content area.
        View list_grid = getLayoutInflater().inflate(R.layout.list_grid, null);
        emptyImage = (ImageView) list_grid.findViewById(R.id.image_view);
        emptyLayout = (LinearLayout) list_grid.findViewById(R.id.background_layout);

        addHomeButton = (ImageButton) list_grid.findViewById(R.id.add_home);
        // The add-home button is hidden on this screen.
        addHomeButton.setVisibility(View.GONE);
        backTopButton = (Button) list_grid.findViewById(R.id.back_top);
        backTopButton.setOnClickListener(clickListener);


        /********* 网格视图 ************/
        gridView = (LoadMoreGridView) list_grid.findViewById(R.id.app_grid);
        // The grid and the list get separate adapters over the same activities list, both with
        // load-more and scroll callbacks pointing at this activity.
        gridAdapter = new ClassifyServiceAdapter(this, activities,true);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnLoadMoreListener(this);
        gridView.setScrolltopListener(this);


        /********* 列表视图 ************/
        listView = (LoadMoreListView) list_grid.findViewById(R.id.app_list);
        listAdapter = new ClassifyServiceAdapter(this, activities,false);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnLoadMoreListener(this);
        listView.setScrolltopListener(this);


        /********* 下拉刷新 ************/
        pullRefreshLayout = (PtrClassicFrameLayout) list_grid.findViewById(R.id.rotate_header_web_view_frame);
        // Custom header with 15 dp top and 10 dp bottom padding, registered both as the header
        // view and as a UI handler so it can follow the pull state.
        CustomPtrHeader header = new CustomPtrHeader(this);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, DensityUtils.dp2px(this, 15), 0, DensityUtils.dp2px(this, 10));
        header.setPtrFrameLayout(pullRefreshLayout);
        // The header stays visible while refreshing, and each refresh shows for at least 500 ms
        // before the header closes over 500 ms.
        pullRefreshLayout.setKeepHeaderWhenRefresh(true);
        pullRefreshLayout.setLoadingMinTime(500);
        pullRefreshLayout.setDurationToCloseHeader(500);
        pullRefreshLayout.setHeaderView(header);
        pullRefreshLayout.addPtrUIHandler(header);
        // The pull check is first bound to listView because list mode is the startup mode.
        bindPtrHandler(listView);


        // Tabs 0 to 2 map to the sort list, the auth panel and the brand panel; the fourth,
        // untitled tab receives the same brand panel view.
        tabViews.add(zonghe_listview);
        tabViews.add(authentication_layout);
        tabViews.add(filter_layout);
        tabViews.add(filter_layout);

        dropDownMenu=(DropDownMenu) findViewById(R.id.dropDownMenu);
        // Picking a sort row selects it, shows its label on the tab, closes the menu, stores the
        // position as orderType and reloads from the top.
        zonghe_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                classifyAdapter.setSelectedPosition(position);
                String tabText;
                // Row 0 shows the tab's own title; other rows show their option text cut before
                // "(", so "总需人数(从高到低)" appears on the tab as "总需人数".
                if (position == 0) {
                    tabText = tabTitles[0];
                } else {
                    tabText = sortOptions.get(position);
                }
                if (tabText.contains("(")) {
                    dropDownMenu.setTabText(tabText.substring(0, tabText.indexOf("(")));
                } else {
                    dropDownMenu.setTabText(tabText);
                }
                dropDownMenu.closeMenu();


                orderType=position+"";

                if(isGridMode){
                    gridView.setSelection(0);
                    gridView.setmSelectionPosition(0);
                }else {
                    listView.setSelection(0);
                    listView.setmSelectionPosition(0);
                }
                // The reload goes through the refresh layout, so the header animates and
                // refreshData runs from onRefreshBegin.
                autoRefresh();
            }
        });

        // Titles, panels and content are passed together; their order must stay aligned with
        // tabTitles.
        dropDownMenu.setDropDownMenu(Arrays.asList(tabTitles),
                tabViews, list_grid);


        dropDownMenu.setOnSwitchListGridListener(this);
        dropDownMenu.setOnTabClickListener(this);
    }

    /**
     * Posted with a 150 ms delay, then autoRefresh(true) on the layout, which calls the bound
     * PtrHandler's onRefreshBegin and so refreshData.
     */
    private void autoRefresh() {
        pullRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                pullRefreshLayout.autoRefresh(true);
            }
        }, 150L);
    }

    private void refreshData() {
        // A refresh requested while another request is running is dropped, not queued.
        if (!loading) {

            // Load-more is switched off on both views while the first page is being replaced.
            listView.setLoadMoreEnabled(false);
            gridView.setLoadMoreEnabled(false);
            appendMode = false;
            scrollPosition = 0;
            loading = true;
            refreshing = true;
            // A first page is always requested with start 0 and an empty last_id, using the
            // current sort and filter fields.
            requestActivities(app.getToken(), keyword, type, classifyId, category, brandIds, authIds,
                    orderType, status, app.getLongitude(), app.getLatitude(), app.getCityId(), app.getCityLevel(),
                    0, "");
        }

    }


    /**
     * 加载更多数据
     */
    @Override
    public void onLoadMore() {
        // For example, with 20 items loaded this sends start 20 and the id of item 19 as last_id,
        // and the results are appended.
        if (!loading) {

            refreshing = false;
            loading = true;
            appendMode = true;
            requestActivities(app.getToken(), keyword, type, classifyId, category
                    , brandIds, authIds, orderType, status, app.getLongitude(), app.getLatitude()
                    , app.getCityId(), app.getCityLevel(), activities.size(),
                    activities.get(activities.size() - 1).getId());
        }
    }

    /**
     * Builds one parameter map from the arguments, signs it with RequestSigner and posts it as
     * text/plain; results come back on the callback below.
     */
    private void requestActivities(final String token, final String keyword, final String type, final String classify_id
            , final String category, final String brand_id, final String auth_id, final String order_type,
                                   final String status, final String longitude, String latitude,
                                   final String city_id, final String city_level, final int start, final String last_id) {
            LogUtil.logError("response", "order_type:" + order_type + "    auth_id:" + auth_id + "    brand_id:" + brand_id);
            Map<String, Object> params = new HashMap<String, Object>();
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
            params.put("last_id", last_id);
            // The request is tagged with this activity so onDestroy can cancel it by tag.
            OkHttpUtils
                    .postString()
                    .url("https://api.app.example/v1/activity/list/")
                    .tag(this)
                    .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                    .content(RequestSigner.sign(this, params))
                    .build()
                    .execute(new FastCallback(new GsonSerializer()) {
                        // GsonSerializer parses the body, which is then cast to
                        // ProtocolClassifyFilter and passed on.
                        @Override
                        public void onResponse(Object o, int i) {
                            handleResponse((ProtocolClassifyFilter) o, i);
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // On failure the loading flag and the refresh header are released so
                            // the user can try again.
                            loading = false;
                            pullRefreshLayout.refreshComplete();
                            // The load-more failure state is set only when some data is already
                            // shown; with none, the no-network image below covers the empty case.
                            if (activities.size() > 0) {
                                listView.loadMoreFailed();
                                gridView.loadMoreFailed();

                            }

                            ListEmptyHelper.showNoNetworkImage(ClassificationDetailActivity.this,
                                    activities, emptyImage, emptyLayout);
                            NetworkErrorHandler.showNetworkError(id, e.getMessage(), ClassificationDetailActivity.this);
                        }

                        // Runs for both refresh and load-more. It clears the data first when
                        // refreshing, then adds the new page only when the code is "0".
                        public void handleResponse(ProtocolClassifyFilter response, int id) {
                            if (response != null) {
                                // The clearing happens before the code check, so a refresh
                                // answered with a non-"0" code leaves the lists empty.
                                if (refreshing) {
                                    activities.clear();
                                    authList.clear();brandList.clear();
                                    gridAdapter.notifyDataSetChanged();
                                    listAdapter.notifyDataSetChanged();
                                    authAdapter.notifyDataSetChanged();
                                    brandAdapter.notifyDataSetChanged();
                                }
                                if (response.getCode().equals("0")) {
                                    // Filter options are taken only from first-page responses, so
                                    // load-more pages never add duplicate auth or brand entries.
                                    if (!appendMode) {
                                        authList.addAll(response.getData().getAuth_list());
                                        brandList.addAll(response.getData().getBrand_list());
                                    }
                                    activities.addAll(response.getData().getList());
                                    // showGridOrList rebinds the refresh check to the visible view
                                    // and notifies both result adapters.
                                    showGridOrList();
                                    authAdapter.updateAuths(authList);
                                    brandAdapter.updateAuths(brandList);
                                    // Both helpers receive the same hasNextPage flag so the list
                                    // and the grid agree on their empty and load-more state.
                                    ListEmptyHelper.updateListState(activities, emptyImage, emptyLayout, listView,
                                            response.getData().getHasNextPage(),
                                            getResources().getDrawable(R.mipmap.un_huodong));
                                    ListEmptyHelper.updateGridState(activities, emptyImage, emptyLayout, gridView,
                                            response.getData().getHasNextPage(),
                                            getResources().getDrawable(R.mipmap.un_huodong));

                                }
                            }
                            // Reached for every response, including a null one, so the header and
                            // the loading flag are always released.
                            pullRefreshLayout.refreshComplete();
                            loading = false;
                        }
                    });
        }


        /**
         * An open drop-down menu takes the back press and is closed; only otherwise does the
         * activity go back.
         */
        @Override
        public void onBackPressed() {
            //如果峰菜单显示的时候
            if (dropDownMenu.isShowing()) {
                dropDownMenu.closeMenu();
            } else {
                super.onBackPressed();
            }
        }


        /**
         * 筛选结果应用
         *
         * @param viewId
         */
        private void applySelection(int viewId) {

            // Each confirm commits the panel's pending marks, closes the menu, joins the ids of
            // the marked rows and reloads.
            switch (viewId) {
                case R.id.confirm_authentication:
                    authAdapter.commitSelection();
                    dropDownMenu.closeMenu();
                    sb.setLength(0);
                    // Keys of the committed map are positions in authList, and only entries marked
                    // true contribute their ids.
                    for (Map.Entry<Integer, Boolean> entry : authAdapter.getInitialMap().entrySet()) {
                        if (entry.getValue()) {
                            sb.append(authList.get(entry.getKey()).getId()).append(",");
                        }
                    }
                    // The trailing comma is dropped, so ids 3 and 7 give "3,7,", stored as "3,7";
                    // with nothing marked the field becomes "".
                    if (sb.length() > 0) {
                        authIds = sb.substring(0, sb.length() - 1);
                    }else {
                        authIds="";
                    }

                    autoRefresh();
                    break;
                case R.id.confirm_filter:
                    brandAdapter.commitSelection();
                    dropDownMenu.closeMenu();
                    sb.setLength(0);
                    // Same joining as for auth, using brandList positions and brandIds.
                    for (Map.Entry<Integer, Boolean> entry : brandAdapter.getInitialMap().entrySet()) {
                        if (entry.getValue()) {
                            sb.append(brandList.get(entry.getKey()).getId()).append(",");
                        }
                    }
                    if (sb.length() > 0) {
                        brandIds = sb.substring(0, sb.length() - 1);
                    }else {
                        brandIds="";
                    }

                    autoRefresh();
                    break;
            }
        }


        /**
         * 为pullRefreshLayout绑定listView/gridView
         */
        private void bindPtrHandler(final View view) {
            // Each call replaces the handler, so the pull check always follows the view passed in
            // last; a pull starts only when that view can be pulled down, and onRefreshBegin runs
            // refreshData.
            pullRefreshLayout.setPtrHandler(new PtrHandler() {
                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    return PtrHandler.checkContentCanBePulledDown(frame, view, header);
                }

                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    refreshData();
                }
            });

        }

        /**
         * 根据是否为网格模式显示gridView或listView
         */
        public void showGridOrList() {
            // Called after every successful response to make sure the right view is shown and
            // bound, then to redraw both adapters.
            if (isGridMode) {
                bindPtrHandler(gridView);
                gridView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                bindPtrHandler(listView);
                listView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
            }
            gridAdapter.notifyDataSetChanged();
            listAdapter.notifyDataSetChanged();

        }


        /**
         * 切换列表视图
         *
         * @param isGridView
         */
        public void switchView(boolean isGridView) {
            // Unlike showGridOrList, this also restores scrollPosition in the newly shown view.
            isGridMode = isGridView;


            try {
                if (isGridView) {
                    bindPtrHandler(gridView);
                    gridView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    // A negative stored position is clamped to 0 before it is used as a selection.
                    if (scrollPosition < 0) {
                        scrollPosition = 0;
                    }
                    // The selection is posted so it runs after the visibility change has been
                    // handled, not while the view is still hidden.
                    gridView.post(new Runnable() {

                        @Override
                        public void run() {
                            gridView.requestFocusFromTouch();
                            gridView.setSelection(scrollPosition);
                        }

                    });


                } else {
                    bindPtrHandler(listView);
                    listView.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                    if (scrollPosition < 0) {
                        scrollPosition = 0;
                    }
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.requestFocusFromTouch();
                            listView.setSelection(scrollPosition);
                        }
                    });

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * The selection position of the outgoing view is copied into scrollPosition and into the
         * incoming view before switchView shows it.
         */
        @Override
        public void onSwitchListGrid(boolean isGridView) {
            if(isGridView){
                int index1 = listView.getmSelectionPosition();
                scrollPosition = index1;
                gridView.setmSelectionPosition(index1);
            }else {
                int index1=gridView.getmSelectionPosition();
                scrollPosition=index1;
                listView.setmSelectionPosition(index1);
                // When the grid's stored position is exactly 8, the next list scroll callback adds
                // one to the list's first visible position, through skipScrollAdjust.
                if (gridView.getmSelectionPosition() == 8){
                    skipScrollAdjust = true;
                }
            }
            switchView(isGridView);

        }


        /**
         * The parent view decides the action: the filter grids toggle a mark, and the result list
         * or grid opens the item's details.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            //筛选click
            if(parent==authGrid) {
                // The row's checkbox is flipped visually, then the same position is flipped in the
                // adapter's pending selection map, so the two stay in step.
                toggleCheckBox(view);
                HashMap<Integer, Boolean> isSelected = authAdapter.getSelectedMap();
                if (isSelected.get(position)) {
                    isSelected.put(position, false);
                    authAdapter.setSelectedMap(isSelected);

                } else {
                    isSelected.put(position, true);
                    authAdapter.setSelectedMap(isSelected);

                }
            }else if(parent==brandGrid){
                toggleCheckBox(view);
                HashMap<Integer, Boolean> isSelected = brandAdapter.getSelectedMap();
                if (isSelected.get(position)) {
                    isSelected.put(position, false);
                    brandAdapter.setSelectedMap(isSelected);

                } else {
                    isSelected.put(position, true);
                    brandAdapter.setSelectedMap(isSelected);

                }
            } else if(parent==listView){
                // List and grid positions both index directly into activities, since both adapters
                // share that list.
                openActivityDetail(view,position);

            }else if(parent==gridView){
                openActivityDetail(view, position);
            }
        }


        /**
         * 服务点击进入详情
         * @param view
         * @param position
         */
        private void openActivityDetail(View view,int position) {
            // The item's description is greyed and the item marked as seen before details open
            // with its id as "activity_id".
            TextView goods_description=(TextView)view.findViewById(R.id.goods_description);
            goods_description.setTextColor(getResources().getColor(R.color._999999));
            activities.get(position).setSeleted(true);
            Bundle bundle=new Bundle();
            bundle.putString("activity_id",activities.get(position).getId());
            showActivity(this, DetailsFragmentActivity.class, bundle);
        }

        /**
         * Inverts the checked state of the row's checkBox1.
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
         * Opening the auth tab (1) or the brand tab (2) redraws that grid from its adapter's
         * current selection state.
         */
        @Override
        public void onTabClick(int position) {

            switch (position) {
                case 1 :authAdapter.notifyDataSetChanged();
                    break;
                case 2: brandAdapter.notifyDataSetChanged();
                    break;
            }

        }




        /**
         * Any request still running for this screen is cancelled through its tag, so no callback
         * touches the destroyed views.
         */
        @Override
        protected void onDestroy() {
            super.onDestroy();
            OkHttpUtils.getInstance().cancelTag(this);
        }

        /**
         * When the "Login" preference is "1" and no data is loaded, the first page is fetched
         * directly. This call does not change loading, refreshing or appendMode.
         */
        @Override
        protected void onResume() {
            super.onResume();
            if (LoginPrefs.getString(this, "Login", "").equals("1")) {
                if (activities.size() <= 0) {
                    requestActivities(app.getToken(), keyword, type, classifyId, category
                            , brandIds, authIds, orderType, status, app.getLongitude(), app.getLatitude()
                            , app.getCityId(), app.getCityLevel(), 0, "");
                }

                // The flag is removed after it is checked, so it acts at most once per time it is
                // set.
                LoginPrefs.remove(this, "Login");
            }
        }

        /**
         * Index of the first visible row, updated on each scroll, which decides whether the
         * back-to-top button shows.
         */
        private int firstVisiblePosition = 0;
        private boolean skipScrollAdjust = false;

        /**
         * In list mode a pending skipScrollAdjust adds one to the first visible position for a
         * single callback, then clears itself.
         */
        @Override
        public void onScroll(int scrollheight,int scrollheight2){
            if (isGridMode) {
                firstVisiblePosition = gridView.getFirstVisiblePosition();
            } else {
                if (!skipScrollAdjust) {
                    firstVisiblePosition = listView.getFirstVisiblePosition();
                } else {
                    firstVisiblePosition = listView.getFirstVisiblePosition() + 1;
                    skipScrollAdjust = false;
                }
            }

            // The back-to-top button appears once the first visible row is past index 7 and is
            // hidden again at 7 or below.
            if (firstVisiblePosition > 7) {
                backTopHelper.show(this, backTopButton);
                backTopButton.setVisibility(View.VISIBLE);
            } else {
                backTopButton.setVisibility(View.GONE);
                backTopHelper.hide(this, backTopButton);
            }
        }


    }
