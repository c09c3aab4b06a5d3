/*
 * Shows search results for a keyword received in the content extra as an expandable list of up to
 * two groups, activities and stores, and reloads them on pull-to-refresh. loadSearchResults posts
 * a signed request whose handler fills products, stores and groupTitles, which the adapter reads
 * directly, and then showEmptyState toggles the placeholder. Tapping the search box opens
 * SearchActivity in return mode, and the keyword it returns triggers a refresh; an OK result from
 * the store screens also refreshes. isLoading keeps pull-to-refresh from starting a second request
 * while one is running, and isRefresh makes the handler clear old rows before adding new ones.
 */
package com.cynodor.view.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.adapter.GoodsExpandableAdapter;
import com.cynodor.bean.ProtocolSearchGoods;
import com.cynodor.cube.CustomPtrHeader;
import com.cynodor.cube.PtrClassicFrameLayout;
import com.cynodor.cube.PtrHandler;
import com.cynodor.cube.PtrFrameLayout;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.DensityUtils;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.tools.StringUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.LoadMoreExpandableListView;
import com.cynodor.view.widget.ClickDebounceListener;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * 搜索结果页
 */
public class SearchResultActivity extends BaseActivity {

    /**
     * 返回按钮
     */
    private ImageView backButton;

    /**
     * 搜索结果列表
     */
    private LoadMoreExpandableListView resultListView;

    /**
     * 输入框
     */
    private EditText searchEdit;

    /**
     * 列表无内容的占位
     */
    private ImageView emptyImage;
    /**
     * 错误页面布局
     */
    private LinearLayout emptyLayout;

    /**
     * 是否刷新
     */
    private boolean isRefresh;

    private List<String> spareList = new ArrayList<>();

    /**
     * ExpandableListView适配器内数据源about group
     */
    private List<String> groupTitles = new ArrayList<>();
    //加载中标志位
    private boolean isLoading;

    /**
     * ExpandableListView适配器
     */
    private GoodsExpandableAdapter resultAdapter;

    /**
     * Source of the token, coordinates and city values sent with every search request.
     */
    private DDApplication application;
    /**
     * Read from the content extra in onCreate and replaced when SearchActivity returns a keyword;
     * every request sends the current value.
     */
    private String keyword;

    /**
     * Both response callbacks call refreshComplete on it, so the pull header closes on success and
     * on error.
     */
    private PtrClassicFrameLayout ptrFrame;

    /**
     * Shared by reference with resultAdapter; it is emptied only when isRefresh is set, otherwise
     * responses append to it.
     */
    private List<ProtocolSearchGoods.Data.Product> products = new ArrayList<>();

    /**
     * Shared with resultAdapter like products, and cleared under the same isRefresh rule.
     */
    private List<ProtocolSearchGoods.Data.Store> stores = new ArrayList<>();

    /**
     * Order sets group order, activities before stores; the same literals are matched in both
     * click listeners, so renaming one means changing those cases too.
     */
    private String[] groupNames = {"活动", "店铺"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        try {
            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                // "content" is the key SearchActivity uses when it opens this page.
                keyword = bundle.getString("content", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        application = (DDApplication) getApplication();

        //刷新加载
        ptrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_web_view_frame);

        CustomPtrHeader header = new CustomPtrHeader(this);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        // Gives the pull header 15dp of top padding and 10dp of bottom padding, converted to
        // pixels.
        header.setPadding(0, DensityUtils.dp2px(this, 15), 0, DensityUtils.dp2px(this, 10));
        header.setPtrFrameLayout(ptrFrame);

        // The header stays visible during loading, shows for at least 500ms and takes 500ms to
        // close.
        ptrFrame.setKeepHeaderWhenRefresh(true);
        ptrFrame.setLoadingMinTime(500);
        ptrFrame.setDurationToCloseHeader(500);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);

        resultListView = (LoadMoreExpandableListView) findViewById(R.id.sort_exListView);
        resultListView.setLoadMoreEnabled(true);
        resultListView.setAutoLoad(false);

        // Removes the default expand arrow from the groups.
        resultListView.setGroupIndicator(null);

        // The adapter holds the same title and data lists, so changing them and calling
        // notifyDataSetChanged updates the rows.
        resultAdapter = new GoodsExpandableAdapter(this, groupTitles, products, stores, resultListView);
        resultListView.setAdapter(resultAdapter);

        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the result list can be pulled down, as decided
                // by checkContentCanBePulledDown.
                return PtrHandler.checkContentCanBePulledDown(frame, resultListView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Pulls go through reloadResults so they respect isLoading and set isRefresh.
                reloadResults();
            }
        });

        initViews();

        //初始化加载数据
        loadSearchResults(application.getToken(), keyword, application.getLongitude(), application.getLatitude(), application.getCityId(), application.getCityLevel());
    }

    private void initViews() {
        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchEdit.setText(keyword);
        // With focus disabled, a tap does not open the keyboard here; it reaches the click
        // listener, which opens SearchActivity instead.
        searchEdit.setFocusable(false);
        searchEdit.setFocusableInTouchMode(false);
        backButton = (ImageView) findViewById(R.id.back);
        emptyImage = (ImageView) findViewById(R.id.image_view);

        emptyLayout = (LinearLayout) findViewById(R.id.background_layout);

        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("turn_type", "2");
                if (!StringUtil.isEmpty(searchEdit.getText().toString())) {
                    bundle.putString("search_content", searchEdit.getText().toString());
                }
                // turn_type "2" makes SearchActivity return the keyword instead of opening a
                // result page, and request code 111 is matched in onActivityResult; search_content
                // is sent only when the box has text, so SearchActivity shows it as the hint.
                showActivityForResult(SearchResultActivity.this, SearchActivity.class, bundle, 111);
            }
        });

        /**
         * 一级点击监听
         */
        resultListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("title_center", keyword);
                    bundle.putString("keyword", keyword);
                    bundle.putString("type", "0");
                    switch (groupTitles.get(groupPosition)) {
                        case "活动":
                            showActivity(SearchResultActivity.this, ClassificationDetailActivity.class, bundle);
                            break;
                        case "店铺":
                            showActivityForResult(SearchResultActivity.this, Store_PersonActivity.class, bundle, 13);
                            break;

                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        /**
         * 二级点击监听
         */
        resultListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                try {
                    switch (groupTitles.get(groupPosition)) {
                        case "活动":
                            onGroupChildClick(parent, v, 0, childPosition, id);
                            break;
                        case "店铺":
                            onGroupChildClick(parent, v, 1, childPosition, id);
                            break;

                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        backButton.setOnClickListener(clickListener);
    }

    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    exit();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Marks the tapped item selected, greys its text at once and opens the detail screen with the
     * item id. Only Resources.NotFoundException is caught here; other exceptions reach the catch
     * in onChildClick.
     */
    private void onGroupChildClick(ExpandableListView parent, View v, final int groupPosition, int childPosition, long id) {
        Bundle bundle = new Bundle();
        switch (groupPosition) {
            //活动列表跳转
            case 0:
                try {
                    TextView goods_description = (TextView) v.findViewById(R.id.goods_description);
                    goods_description.setTextColor(getResources().getColor(R.color._999999));
                    products.get(childPosition).setSeleted(true);
                    resultAdapter.notifyDataSetChanged();
                    bundle.putString("activity_id", products.get(childPosition).getId());
                    showActivity(this, DetailsFragmentActivity.class, bundle);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                break;
            //店铺跳转
            case 1:
                try {
                    TextView nickName = (TextView) v.findViewById(R.id.nickName);
                    nickName.setTextColor(getResources().getColor(R.color._999999));
                    stores.get(childPosition).setSeleted(true);
                    resultAdapter.notifyDataSetChanged();
                    bundle.putString("shop_id", stores.get(childPosition).getId());
                    showActivityForResult(this, StoreActivity.class, bundle, 12);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    /**
     * If a request is already running the pull is ignored; isLoading is reset in both response
     * callbacks.
     */
    private void reloadResults() {
        if (!isLoading) {
            isLoading = true;
            isRefresh = true;
            loadSearchResults(application.getToken(), keyword, application.getLongitude(), application.getLatitude(), application.getCityId(), application.getCityLevel());
        }
    }

    private void loadSearchResults(String token, String keyword, String longitude, String latitude, String city_id, String city_level) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("keyword", keyword);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        params.put("city_id", city_id);
        params.put("city_level", city_level);

        // Tagged with this activity so onDestroy can cancel the request.
        OkHttpUtils
                .postString()
                .tag(this)
                .url("https://api.shop.example/v1/search/keyword/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build().execute(new FastCallback<ProtocolSearchGoods>(new GsonSerializer()) {
            @Override
            public void onResponse(ProtocolSearchGoods o, int i) {
                this.handleResponse(o, i);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Existing results stay on screen after an error; the no-network placeholder
                // appears only when both lists are empty.
                isLoading = false;
                ptrFrame.refreshComplete();
                if (products.size() > 0 || stores.size() > 0) {
                } else {
                    emptyImage.setImageDrawable(getResources().getDrawable(R.mipmap.un_network));
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                NetworkErrorHandler.showNetworkError(id, e.getMessage(), SearchResultActivity.this);
            }

            public void handleResponse(ProtocolSearchGoods response, int id) {
                // A null response or a code other than "0" leaves the lists unchanged, but the
                // steps after this block still run, so the header always closes.
                if (response != null && response.getCode().equals("0")) {
                    // Without clearing, a reload would append the same results again and add
                    // duplicate group titles.
                    if (isRefresh) {
                        groupTitles.clear();
                        products.clear();
                        stores.clear();
                    }
                    try {
                        products.addAll(response.getData().getProduct_activity());
                        stores.addAll(response.getData().getShop_list());
                        // A title is added only for a non-empty list, activities first, e.g. three
                        // products and no stores give the single group "活动".
                        if (products.size() > 0) {
                            groupTitles.add(groupNames[0]);
                        }
                        if (stores.size() > 0) {
                            groupTitles.add(groupNames[1]);
                        }
                        resultAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs whatever the response code, so the placeholder always reflects the current
                // lists.
                showEmptyState();
                isLoading = false;
                ptrFrame.refreshComplete();
            }
        });
    }

    public void showEmptyState() {
        // Shows the no-results image when both lists are empty, e.g. after a successful response
        // with no products or shops.
        if (products.size() == 0 && stores.size() == 0) {
            resultListView.setLoadMoreEnabled(true);
            emptyImage.setImageDrawable(getResources().getDrawable(R.mipmap.un_search_result));
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            resultListView.setLoadMoreEnabled(true);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so returning from SearchActivity with back does not
        // reload.
        if (resultCode == RESULT_OK) {
            if (requestCode == 111) {
                try {
                    // Reads the "search" extra that SearchActivity sets in finishWithKeyword and
                    // stores it as the new keyword before refreshing.
                    searchEdit.setText(data.getStringExtra("search"));
                    keyword = searchEdit.getText().toString();
                    // autoRefresh, posted on ptrFrame to run after 150ms, leads to onRefreshBegin
                    // and reloadResults, so the new keyword replaces the old results.
                    ptrFrame.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ptrFrame.autoRefresh(true);
                        }
                    }, 150);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 12 || requestCode == 13) {
                ptrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ptrFrame.autoRefresh(true);
                    }
                }, 150);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (LoginPrefs.getString(this, "Login", "").equals("1")) {
            // Loads only when nothing is shown yet; this is a plain load, so it appends to the
            // empty lists rather than clearing them.
            if (!(products.size() > 0 || stores.size() > 0)) {
                loadSearchResults(application.getToken(), keyword, application.getLongitude(), application.getLatitude(), application.getCityId(), application.getCityLevel());
            }
            LoginPrefs.remove(this, "Login");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the tagged search request so its callbacks do not touch views after destruction.
        OkHttpUtils.getInstance().cancelTag(this);
    }
}
