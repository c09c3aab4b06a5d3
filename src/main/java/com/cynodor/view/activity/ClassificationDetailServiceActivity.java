/*
 * Shows a filterable, paged catalog of activities for one category, in a grid or a list that both
 * draw from the same classifyList. Intent extras fix the category, status, keyword and type, and
 * the drop-down menu sets the sort order and the comma-joined auth and brand ids. Each change
 * scrolls to the top and starts the pull-to-refresh header, whose handler calls loadFirstPage,
 * while reaching the end of either view calls onLoadMore; both go through requestActivityList. The
 * shared flags loading, reloading and loadingMore allow one request at a time and decide whether a
 * response replaces or appends. The scroll position is carried across grid/list switches, and a
 * back-to-top button shows once the first visible index passes 7.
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
import com.cynodor.adapter.ClassifyServiceAdapter2;
import com.cynodor.adapter.DropDownAdapter;
import com.cynodor.adapter.FilterAdapter;
import com.cynodor.bean.ProtocolClassifyFilter;
import com.cynodor.cube.CustomPtrHeader;
import com.cynodor.cube.PtrClassicFrameLayout;
import com.cynodor.cube.PtrHandler;
import com.cynodor.cube.PtrFrameLayout;
import com.cynodor.request.RequestSigner;
import com.cynodor.request.json.JsonUtil;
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
 * The activity is itself the item-click, menu switch/tab, scroll and load-more listener, so
 * callbacks from both filter grids, the result grid and the result list all land in the methods
 * below and are told apart by their parent view.
 */
public class ClassificationDetailServiceActivity extends BaseActivity implements AdapterView.OnItemClickListener, DropDownMenu.SwitchListGridListener, DropDownMenu.TabClickListener, LoadMoreListView.ScrollListener, LoadMoreListView.OnLoadMoreListener {
    private Button backTopButton;

    private LoadMoreGridView gridView;
    private GridView authGridView, filterGridView;
    private LoadMoreListView listView;
    /**
     * Both adapters wrap the same classifyList and differ only by the boolean passed in, so any
     * change to that list needs the visible adapter notified.
     */
    private ClassifyServiceAdapter2 gridAdapter, listAdapter;
    private PtrClassicFrameLayout refreshLayout;

    private DropDownAdapter tabAdapter;
    private FilterAdapter authAdapter;
    private FilterAdapter filterAdapter;
    private ImageButton addHomeButton;

    private List<String> tabTitles;
    /**
     * Tab labels handed to the drop-down menu, in the same order as popupViews; index 0 is also
     * reused as the tab text when sort row 0 is picked.
     */
    private String[] tabNames = {"综合排序", "认证", "品牌", ""};

    private boolean gridMode;

    /**
     * loading makes loadFirstPage and onLoadMore return at once while a request is running, and
     * both response callbacks clear it; reloading makes the response empty the lists before
     * adding.
     */
    private boolean loading, reloading;
    /**
     * When true, a response appends only result items and leaves the auth and brand options as
     * they are.
     */
    private boolean loadingMore = false;
    /**
     * Selection index carried from one view to the other on a grid/list switch; reset to 0 by
     * every first-page load.
     */
    private int savedScrollPosition;


    private ArrayList<ProtocolClassifyFilter.Data.Classify> classifyList = new ArrayList<>();
    /**
     * authList and brandList back the two filter panels and are refilled only from first-page
     * responses.
     */
    private ArrayList<ProtocolClassifyFilter.Data.Auth> authList = new ArrayList<>();
    private ArrayList<ProtocolClassifyFilter.Data.Auth> brandList = new ArrayList<>();


    private ImageView backButton, emptyImageView;
    private String classifyId = "", categoryName = "";
    private LinearLayout backgroundLayout;
    private TextView titleView;

    private DDApplication app;
    /**
     * Request parameters, with these defaults when an extra is absent; authId and brandId hold
     * comma-joined ids and orderType holds the chosen sort row index as a string.
     */
    private String authId = "", orderType = "0", brandId = "", category = "1", status = "0", keyword = "", type = "0";

    DropDownMenu dropDownMenu;
    private List<View> popupViews = new ArrayList<View>();

    /**
     * Reused by applySelection and cleared before each join.
     */
    private StringBuffer selectionBuffer = new StringBuffer();

    private int screenWidth, screenHeight;

    /**
     * Replaced by the stored "cartData" map, if any, each time add_home is clicked.
     */
    private Map<String, Object> cartMap = new HashMap<String, Object>();
    /**
     * Holds the category id and name that add_home stores; created through an outer instance
     * because Data is an inner class.
     */
    private ProtocolClassifyFilter.Data classifyData = new ProtocolClassifyFilter().new Data();

    private AnimationHelper scrollHelper;
    private int firstVisiblePosition = 0;//可见的item条目
    /**
     * Set when switching from grid to list while the grid's tracked position is 8; the next list
     * onScroll adds 1 to the first visible position once and clears it.
     */
    private boolean pendingBottomAdjust = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classification_detail_goods);
        app = (DDApplication) getApplication();
        // The order matters: tab titles must exist before initViews builds the sort adapter,
        // readIntentArgs must fill classifyId and the filters before the first request, and
        // autoRefresh needs refreshLayout from initViews.
        initTabTexts();
        readIntentArgs();
        initViews();
        autoRefresh();
    }

    /**
     * Seven sort rows; a row's index becomes orderType, so reordering them changes the value sent
     * to the server.
     */
    private void initTabTexts() {
        tabTitles = new ArrayList<>();
        tabTitles.add("综合排序");
        tabTitles.add("最热");
        tabTitles.add("人气");
        tabTitles.add("总需人数(从高到低)");
        tabTitles.add("价格(高到低)");
        tabTitles.add("最新");
        tabTitles.add("进度");

    }

    private void readIntentArgs() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // With no extras, titleView stays unbound and every filter keeps its field default;
        // otherwise each missing key falls back to the default given here.
        if (bundle != null) {

            titleView = (TextView) findViewById(R.id.title_center);

            categoryName = bundle.getString("title_center", "");


            titleView.setText(categoryName);

            classifyId = bundle.getString("classify_id", "");
            status = bundle.getString("status", "0");
            keyword = bundle.getString("keyword", "");
            type = bundle.getString("type", "0");

            // Copied into classifyData so the add_home button can store this category.
            classifyData.setClassify_id(classifyId);
            classifyData.setCategory_name(categoryName);

        }
    }

    private void initViews() {
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        scrollHelper = new AnimationHelper();
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(clickListener);
        // The sort menu is a plain ListView built in code and shown as the first popup.
        ListView zonghe_listview = new ListView(this);
        tabAdapter = new DropDownAdapter(this, tabTitles);

        zonghe_listview.setDividerHeight(0);
        zonghe_listview.setAdapter(tabAdapter);

        // Filter panel with a checkbox grid and reset/confirm buttons; grid taps go to onItemClick
        // and the buttons to clickListener.
        View authentication_layout = getLayoutInflater().inflate(R.layout.authentication_layout, null);

        authGridView = (GridView) authentication_layout.findViewById(R.id.gridview);

        TextView reset_authentication = (TextView) authentication_layout.findViewById(R.id.reset_authentication);

        TextView confirm_authentication = (TextView) authentication_layout.findViewById(R.id.confirm_authentication);

        authGridView.setOnItemClickListener(this);

        reset_authentication.setOnClickListener(clickListener);
        confirm_authentication.setOnClickListener(clickListener);

        // authAdapter shows authList and filterAdapter shows brandList, so both panels change when
        // a first-page response refills those lists.
        authAdapter = new FilterAdapter(this, authList);

        authGridView.setAdapter(authAdapter);


        View filter_layout = getLayoutInflater().inflate(R.layout.filter_layout, null);

        filterGridView = (GridView) filter_layout.findViewById(R.id.gridview);

        TextView reset_filter = (TextView) filter_layout.findViewById(R.id.reset_filter);

        TextView confirm_filter = (TextView) filter_layout.findViewById(R.id.confirm_filter);

        filterGridView.setOnItemClickListener(this);

        reset_filter.setOnClickListener(clickListener);
        confirm_filter.setOnClickListener(clickListener);

        filterAdapter = new FilterAdapter(this, brandList);

        filterGridView.setAdapter(filterAdapter);


        // Holds both result views, the refresh layout, the empty-state image and the two floating
        // buttons, and becomes the menu's content view.
        View list_grid = getLayoutInflater().inflate(R.layout.list_grid, null);

        emptyImageView = (ImageView) list_grid.findViewById(R.id.image_view);
        backgroundLayout = (LinearLayout) list_grid.findViewById(R.id.background_layout);

        addHomeButton = (ImageButton) list_grid.findViewById(R.id.add_home);
        addHomeButton.setOnClickListener(clickListener);

        backTopButton = (Button) list_grid.findViewById(R.id.back_top);
        backTopButton.setOnClickListener(clickListener);

        gridView = (LoadMoreGridView) list_grid.findViewById(R.id.app_grid);

        // true builds the grid form of the item view and false the list form.
        gridAdapter = new ClassifyServiceAdapter2(this, classifyList, true);

        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(this);

        // Load-more and scroll events from both views go to onLoadMore and onScroll.
        gridView.setOnLoadMoreListener(this);
        gridView.setScrolltopListener(this);

        listView = (LoadMoreListView) list_grid.findViewById(R.id.app_list);

        listAdapter = new ClassifyServiceAdapter2(this, classifyList, false);

        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(this);

        listView.setOnLoadMoreListener(this);

        listView.setScrolltopListener(this);

        refreshLayout = (PtrClassicFrameLayout) list_grid.findViewById(R.id.rotate_header_web_view_frame);

        final CustomPtrHeader header = new CustomPtrHeader(this);

        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        // Header padding of 15 dp on top and 10 dp below, converted to pixels.
        header.setPadding(0, DensityUtils.dp2px(this, 15), 0, DensityUtils.dp2px(this, 10));
        header.setPtrFrameLayout(refreshLayout);

        // Horizontal drags do not start a pull, a refresh shows for at least 500 ms and the header
        // takes 500 ms to close; adding the header as a UI handler lets it follow the pull states.
        refreshLayout.disableWhenHorizontalMove(true);
        refreshLayout.setLoadingMinTime(500);
        refreshLayout.setDurationToCloseHeader(500);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);

        // The pull-down check starts bound to the list. showGridOrList and setGridMode rebind it
        // to whichever view is visible.
        bindRefreshContent(listView);

        // Indices must line up with tabNames: 0 is the sort list, 1 the auth panel, and 2 and 3
        // both point at the brand panel.
        popupViews.add(zonghe_listview);
        popupViews.add(authentication_layout);
        popupViews.add(filter_layout);
        popupViews.add(filter_layout);

        dropDownMenu = (DropDownMenu) findViewById(R.id.dropDownMenu);


        // Picking a sort row marks it, sets the tab text, closes the menu, stores the row index as
        // orderType, scrolls the visible view to the top and reloads.
        zonghe_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tabAdapter.setSelectedPosition(position);

                String text = "";

                if (position == 0) {
                    text = tabNames[0];
                } else {
                    text = tabTitles.get(position);
                }

                // The tab shows only the text before the first "(", so row 4 "价格(高到低)" shows as
                // "价格" and sends orderType "4".
                if (text.contains("(")) {
                    dropDownMenu.setTabText(text.substring(0, text.indexOf("(")));
                } else {
                    dropDownMenu.setTabText(text);
                }

                dropDownMenu.closeMenu();

                orderType = "" + position;

                if (gridMode) {
                    gridView.setSelection(0);
                    // Resets the view's tracked position as well, so a later grid/list switch
                    // carries 0 and not the old offset.
                    gridView.setmSelectionPosition(0);
                } else {
                    listView.setSelection(0);
                    listView.setmSelectionPosition(0);
                }
                autoRefresh();
            }
        });
        // Called only after all popup views are built and added.
        dropDownMenu.setDropDownMenu(Arrays.asList(tabNames), popupViews, list_grid);

        dropDownMenu.setOnSwitchListGridListener(this);
        dropDownMenu.setOnTabClickListener(this);

    }

    /**
     * The refresh started 150 ms later is handled by the PtrHandler set in bindRefreshContent,
     * whose onRefreshBegin calls loadFirstPage, so menu changes reload through the header.
     */
    private void autoRefresh() {
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh(true);
            }
        }, 150);
    }

    /**
     * Debounced handler shared by every button here, switched on the clicked view's id.
     */
    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View view) {
            switch (view.getId()) {
                case R.id.reset_authentication:
                    // Clears the panel's selection and authId without sending a request; the empty
                    // authId applies to the next request of any kind.
                    authAdapter.clearSelection();
                    authAdapter.notifyDataSetChanged();
                    authAdapter.getInitialMap();
                    authId = "";
                    break;

                case R.id.confirm_authentication:
                    // Scrolls the visible view to the top before applySelection reloads with the
                    // new ids.
                    if (gridMode) {
                        gridView.setSelection(0);
                        gridView.setmSelectionPosition(0);
                    } else {
                        listView.setSelection(0);
                        listView.setmSelectionPosition(0);
                    }
                    applySelection(R.id.confirm_authentication);
                    break;

                case R.id.reset_filter:
                    filterAdapter.clearSelection();
                    filterAdapter.notifyDataSetChanged();
                    brandId = "";
                    break;

                case R.id.confirm_filter:
                    if (gridMode) {
                        gridView.setSelection(0);
                        gridView.setmSelectionPosition(0);
                    } else {
                        listView.setSelection(0);
                        listView.setmSelectionPosition(0);
                    }
                    applySelection(R.id.confirm_filter);
                    break;

                case R.id.back:
                    exit();
                    break;
                case R.id.add_home:
                    // Loads the stored map when present, puts this category under classifyId, so
                    // adding the same id again replaces its entry, then writes the map back as
                    // JSON.
                    String _data = LoginPrefs.getString(ClassificationDetailServiceActivity.this, "cartData", "");
                    if (!StringUtil.isEmpty(_data)) {
                        cartMap = JsonUtil.toMap(_data);
                    }
                    cartMap.put(classifyId, classifyData);
                    LoginPrefs.putString(ClassificationDetailServiceActivity.this, "cartData", JsonUtil.toJson(cartMap));
                    ToastUtil.showToast(ClassificationDetailServiceActivity.this, getResources().getString(R.string.add_home));
                    break;

                // Jumps the visible view to index 0 and resets its tracked position.
                case R.id.back_top:
                    if (gridMode) {
                        gridView.setSelection(0);
                        gridView.setmSelectionPosition(0);
                    } else {
                        listView.setSelection(0);
                        listView.setmSelectionPosition(0);
                    }
                    break;
            }
        }
    };

    private void loadFirstPage() {
        // Runs only when no request is running; it clears the no-more-data state on both views,
        // resets the carried scroll position and asks for start 0 with an empty last_id.
        if (!loading) {
            listView.setNoMoreData(false);
            gridView.setNoMoreData(false);
            loadingMore = false;
            savedScrollPosition = 0;
            loading = true;
            reloading = true;
            requestActivityList(app.getToken(), keyword, type, classifyId, category, brandId, authId, orderType, status, app.getLongitude(), app.getLatitude(), app.getCityId(), app.getCityLevel(), 0, "");
        }
    }

    /**
     * Pages by count and last item: with 20 items loaded it sends start 20 and the id of item 19,
     * so at least one item must already be loaded.
     */
    @Override
    public void onLoadMore() {
        if (!loading) {
            reloading = false;
            loading = true;
            loadingMore = true;
            requestActivityList(app.getToken(), keyword, type, classifyId, category, brandId, authId, orderType, status, app.getLongitude(), app.getLatitude(), app.getCityId(), app.getCityLevel(), classifyList.size(), classifyList.get(classifyList.size() - 1).getId());
        }
    }

    /**
     * Builds the parameter map, signs it with RequestSigner, posts it as plain text and tags the
     * call with this activity so onDestroy can cancel it; the response is parsed by GsonSerializer
     * and cast to ProtocolClassifyFilter.
     */
    private void requestActivityList(String token, String keyword, String type, String classify_id, String category, String brand_id,
                                     String auth_id, String order_type, String status, String longitude, String latitude, String city_id, String city_level, int start, String last_id) {

        LogUtil.logError("ssss", "order_type:" + order_type + "    auth_id:" + auth_id + "    brand_id:" + brand_id);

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
        // start is the only non-string parameter and is sent as an integer.
        params.put("start", start);
        params.put("last_id", last_id);

        OkHttpUtils
                .postString()
                .url("https://api.shop.example/v1/activity/list/")
                .tag(this)
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback(new GsonSerializer()) {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((ProtocolClassifyFilter) response, id);
                    }

                    public void handleResponse(ProtocolClassifyFilter response, int id) {

                        if (response != null) {
                            // On a reload all three lists are emptied and their adapters notified
                            // before the code is checked, so a reply whose code is not "0" leaves
                            // the views empty.
                            if (reloading) {
                                classifyList.clear();
                                authList.clear();
                                brandList.clear();
                                gridAdapter.notifyDataSetChanged();
                                listAdapter.notifyDataSetChanged();
                                authAdapter.notifyDataSetChanged();
                                filterAdapter.notifyDataSetChanged();
                            }
                            if (response.getCode().equals("0")) {
                                try {
                                    // Filter options come only from first-page replies, so paging
                                    // never duplicates them.
                                    if (!loadingMore) {
                                        authList.addAll(response.getData().getAuth_list());
                                        brandList.addAll(response.getData().getBrand_list());
                                    }
                                    classifyList.addAll(response.getData().getList());
                                    // Rebinds the pull check to the visible view and notifies its
                                    // adapter after the new items are added.
                                    showGridOrList();
                                    authAdapter.updateAuths(authList);
                                    filterAdapter.updateAuths(brandList);
                                    // Both views get the empty image and the has-next-page flag,
                                    // so the hidden one is ready when the user switches.
                                    ListEmptyHelper.updateListState(classifyList, emptyImageView, backgroundLayout, listView, response.getData().getHasNextPage(), getResources().getDrawable(R.mipmap.un_huodong));
                                    ListEmptyHelper.updateGridState(classifyList, emptyImageView, backgroundLayout, gridView, response.getData().getHasNextPage(), getResources().getDrawable(R.mipmap.un_huodong));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Reached for a null reply, a non-"0" code or a caught exception alike, so
                        // the header always closes and the next request can start.
                        refreshLayout.refreshComplete();
                        loading = false;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Releases the guard and closes the header; when items are already shown
                        // both views mark load-more as failed, then the empty image and the error
                        // message are shown.
                        loading = false;
                        refreshLayout.refreshComplete();
                        if (classifyList.size() > 0) {
                            listView.loadMoreFailed();
                            gridView.loadMoreFailed();
                        }
                        ListEmptyHelper.showNoNetworkImage(ClassificationDetailServiceActivity.this, classifyList, emptyImageView, backgroundLayout);
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), ClassificationDetailServiceActivity.this);
                    }
                });

    }


    @Override
    public void onBackPressed() {
        // Back first closes an open menu and leaves the activity only when none is open.
        if (dropDownMenu.isShowing()) {
            dropDownMenu.closeMenu();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Commits the panel selection, closes the menu, joins the ids of every position marked true
     * and reloads; with ids 5 and 9 selected the buffer holds "5,9," and the trailing comma is cut
     * to "5,9".
     */
    private void applySelection(int viewId) {
        switch (viewId) {
            case R.id.confirm_authentication:
                authAdapter.commitSelection();
                dropDownMenu.closeMenu();
                selectionBuffer.setLength(0);
                // Keys are positions into authList; the ids appear in the map's iteration order,
                // not necessarily on-screen order.
                for (Map.Entry<Integer, Boolean> entry : authAdapter.getInitialMap().entrySet()) {
                    if (entry.getValue()) {
                        selectionBuffer.append(authList.get(entry.getKey()).getId()).append(",");
                    }
                }
                // No selection leaves the buffer empty, which resets authId to "" and sends no
                // auth filter.
                if (selectionBuffer.length() > 0) {
                    authId = selectionBuffer.substring(0, selectionBuffer.length() - 1);
                } else {
                    authId = "";
                }
                autoRefresh();
                break;
            case R.id.confirm_filter:
                filterAdapter.commitSelection();
                dropDownMenu.closeMenu();
                selectionBuffer.setLength(0);
                for (Map.Entry<Integer, Boolean> entry : filterAdapter.getInitialMap().entrySet()) {
                    if (entry.getValue()) {
                        selectionBuffer.append(brandList.get(entry.getKey()).getId()).append(",");
                    }
                }
                if (selectionBuffer.length() > 0) {
                    brandId = selectionBuffer.substring(0, selectionBuffer.length() - 1);
                } else {
                    brandId = "";
                }
                autoRefresh();
                break;
        }
    }


    /**
     * Replaces the handler each time; the pull check tests the given view, not the content
     * argument, so a pull starts only when that view is scrolled to its top.
     */
    private void bindRefreshContent(View view) {
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrHandler.checkContentCanBePulledDown(frame, view, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadFirstPage();
            }
        });
    }

    /**
     * Same switch as setGridMode but keeps the scroll position; called after each successful
     * response.
     */
    public void showGridOrList() {
        if (gridMode) {
            bindRefreshContent(gridView);
            gridView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            gridAdapter.notifyDataSetChanged();
        } else {
            bindRefreshContent(listView);
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the chosen view, rebinds the pull check, clamps a negative carried position to 0 and
     * selects it; any exception is printed and ignored.
     */
    public void setGridMode(boolean gridMode) {
        this.gridMode = gridMode;
        try {
            if (gridMode) {
                bindRefreshContent(gridView);
                gridView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                gridAdapter.notifyDataSetChanged();
                if (savedScrollPosition < 0)
                    savedScrollPosition = 0;
                gridView.setSelection(savedScrollPosition);
            } else {
                bindRefreshContent(listView);
                listView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                listAdapter.notifyDataSetChanged();
                if (savedScrollPosition < 0)
                    savedScrollPosition = 0;
                listView.setSelection(savedScrollPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSwitchListGrid(boolean type) {
        // 判断当前显示 GridView
        if (type) {
            savedScrollPosition = listView.getmSelectionPosition();
            gridView.setmSelectionPosition(savedScrollPosition);
        } else {
            savedScrollPosition = gridView.getmSelectionPosition();
            listView.setmSelectionPosition(savedScrollPosition);

            // A grid position of exactly 8 makes the next list scroll event count one row further.
            if (gridView.getmSelectionPosition() == 8) {
                pendingBottomAdjust = true;
            }

        }
        setGridMode(type);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (parent == authGridView) {
            // Flips the checkbox on screen, then flips the adapter's flag for that position; the
            // map needs an entry for every position tapped.
            toggleCheckBox(v);
            HashMap<Integer, Boolean> isSelected = authAdapter.getSelectedMap();
            if (isSelected.get(position)) {
                isSelected.put(position, false);
                authAdapter.setSelectedMap(isSelected);
            } else {
                isSelected.put(position, true);
                authAdapter.setSelectedMap(isSelected);
            }
        } else if (parent == filterGridView) {
            toggleCheckBox(v);
            HashMap<Integer, Boolean> isSelected = filterAdapter.getSelectedMap();
            if (isSelected.get(position)) {
                isSelected.put(position, false);
                filterAdapter.setSelectedMap(isSelected);
            } else {
                isSelected.put(position, true);
                filterAdapter.setSelectedMap(isSelected);
            }
        } else if (parent == listView) {

            openActivityDetail(v, position);

        } else if (parent == gridView) {

            openActivityDetail(v, position);

        }
    }

    /**
     * Greys the item's description text, marks the item seen in the shared list so both views show
     * it, and opens the detail screen with its id under "activity_id".
     */
    private void openActivityDetail(View v, int position) {
        TextView goods_description = (TextView) v.findViewById(R.id.goods_description);
        goods_description.setTextColor(getResources().getColor(R.color._999999));
        classifyList.get(position).setSeleted(true);

        Bundle bundle = new Bundle();
        bundle.putString("activity_id", classifyList.get(position).getId());
        showActivity(this, DetailsFragmentActivity.class, bundle);
    }

    /**
     * Inverts the row's checkbox in place.
     */
    private void toggleCheckBox(View v) {
        CheckBox cb = (CheckBox) v.findViewById(R.id.checkBox1);
        if (cb.isChecked()) {
            cb.setChecked(false);
        } else {
            cb.setChecked(true);
        }
    }


    /**
     * Tab 1 redraws the auth panel and tab 2 the brand panel so each shows the current options on
     * opening; other tabs do nothing.
     */
    @Override
    public void onTabClick(int type) {
        switch (type) {
            case 1:
                authAdapter.notifyDataSetChanged();
                break;
            case 2:
                filterAdapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests made with this activity's tag in requestActivityList.
        OkHttpUtils.getInstance().cancelTag(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acts only when the stored "Login" value is "1".
        if (LoginPrefs.getString(this, "Login", "").equals("1")) {
            // Reloads only while nothing is listed. The "Login" flag is removed after it is
            // checked, so it is acted on once.
            if (classifyList.size() <= 0) {
                requestActivityList(app.getToken(), keyword, type, classifyId, category, brandId, authId, orderType, status, app.getLongitude(), app.getLatitude(), app.getCityId(), app.getCityLevel(), 0, "");
            }
            LoginPrefs.remove(ClassificationDetailServiceActivity.this, "Login");
        }
    }


    @Override
    public void onScroll(int firstVisibleItem, int scrollOffsetY) {
        // 检测滚动距离，以来决定 backtop按钮 的展示或消失

        if (gridMode) {
            firstVisiblePosition = gridView.getFirstVisiblePosition();
        } else {
            // 从网格切换过来且网格位置为 8 时，列表位置补 1
            if (!pendingBottomAdjust) {
                firstVisiblePosition = listView.getFirstVisiblePosition();
            } else {
                firstVisiblePosition = listView.getFirstVisiblePosition() + 1;  //只加一次
                pendingBottomAdjust = false;
            }
        }
        // Indices 8 and above show the button with the helper's animation; anything lower hides
        // it.
        if (firstVisiblePosition > 7) {
            scrollHelper.show(this, backTopButton);
            backTopButton.setVisibility(View.VISIBLE);
        } else {
            backTopButton.setVisibility(View.GONE);
            scrollHelper.hide(this, backTopButton);
        }
    }

}
