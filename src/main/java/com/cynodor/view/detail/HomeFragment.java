/*
 * Builds and runs the home screen. It is a pull-to-refresh list whose header holds a banner, four
 * activity images, a rotating win announcement and a category list, and whose body is a two-column
 * grid of activities loaded page by page. onCreateView inflates the views once and fills the
 * header from JSON cached in LoginPrefs, then fires signed requests for sliders, recommendations,
 * announcements and the update check; each callback updates a shared list, rewrites its cache and
 * redraws its view. The grid is filled only by requestHomeActivities, called from refreshData,
 * onLoadMore and the filter message codes, with the flags isLoading, isRefresh and isLoadingMore
 * deciding whether a response replaces shopList or extends it. Tab controllers and dialogs are
 * given messageHandler, and city and activity-state changes arrive through callbacks registered
 * with the event center.
 */
package com.cynodor.view.detail;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.adapter.ClassifyPingpuAdapter;
import com.cynodor.adapter.ClassificationAdapter;
import com.cynodor.bean.ProtocolActive;
import com.cynodor.bean.ProtocolClassiColletction;
import com.cynodor.bean.ProtocolClassifyFilter;
import com.cynodor.bean.ProtocolGallery;
import com.cynodor.bean.ProtocolHomeWIn;
import com.cynodor.bean.ProtocolShop;
import com.cynodor.bean.ProtocolVersion;
import com.cynodor.request.RequestSigner;
import com.cynodor.request.json.JsonUtil;
import com.cynodor.callback.QuadStringListener;
import com.cynodor.callback.TripleStringCallback;
import com.cynodor.cube.CustomPtrHeader;
import com.cynodor.cube.PtrFrameLayout;
import com.cynodor.account.CityDao;
import com.cynodor.dialog.MultiCityDialog;
import com.cynodor.dialog.NormalDialog;
import com.cynodor.dialog.VersionDialog;
import com.cynodor.network.AnimationHelper;
import com.cynodor.network.DensityUtils;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.ListViewUtils;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.tools.LogUtil;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.VersionUtils;
import com.cynodor.tools.TextUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.BaseFragment;
import com.cynodor.view.DDApplication;
import com.cynodor.view.activity.BaskActivity;
import com.cynodor.view.activity.CaptureActivity;
import com.cynodor.view.activity.CityPickerActivity;
import com.cynodor.view.activity.ClassificationActivity;
import com.cynodor.view.activity.ClassificationDetailActivity;
import com.cynodor.view.activity.ClassificationDetailGoodsActivity;
import com.cynodor.view.activity.ClassificationDetailServiceActivity;
import com.cynodor.view.activity.DetailsFragmentActivity;
import com.cynodor.view.activity.LoginActivity;
import com.cynodor.view.activity.SearchActivity;
import com.cynodor.view.activity.StoreActivity;
import com.cynodor.view.activity.WebActivity;
import com.cynodor.view.activity.WinAnnouncementActivity;
import com.cynodor.view.activity.WinOrderDetailActivity;
import com.cynodor.view.widget.GridAdapterWrapper;
import com.cynodor.view.widget.LoadMoreListView;
import com.cynodor.view.widget.PtrClassicRefreshLayout;
import com.cynodor.view.widget.RadioTabController;
import com.cynodor.view.widget.autoscrollviewpager.BGABanner;
import com.cynodor.view.widget.view_switcher.UpDownViewSwitcher;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * 首页
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener,
        ClassificationAdapter.ItemClickListener, ClassificationAdapter.InnerItemClickListener,
        ClassificationAdapter.MoreClickListener, TripleStringCallback, QuadStringListener,
        LoadMoreListView.ScrollListener, LoadMoreListView.ScrollAlphaListener,
        LoadMoreListView.OnLoadMoreListener, LoadMoreListView.TabListener {
    /**头部view*/
    private View headerView;
    /**
     * Lays filterAdapter's items out two per row (setColumnCount(2)); its item click reports
     * realPos, which this class uses directly as an index into shopList.
     */
    private GridAdapterWrapper goodsAdapter;

    /**
     * Built around the same shopList instance the fragment mutates, so clearing or appending
     * shopList and then calling notifyDataSetChanged is enough to redraw the grid.
     */
    private ClassifyPingpuAdapter filterAdapter;

    /**数据的正在加载 */
    private boolean isLoading = false;
    /**是否是刷新数据*/
    private boolean isRefresh = false;
    /**广告滚动的数据*/
    private BGABanner banner;
    /**头部切换视图*/
    private UpDownViewSwitcher winSwitcher;
    /**头部切换视图的集合数据*/
    private List<ProtocolHomeWIn.Win> winList = new ArrayList<>();
    /**广告的数据集合 */
    private List<String> bannerUrls = new ArrayList<>();

    /**是否可以显示Tab了 */
    private boolean isTabShown = false;

    /**页面数据集合 */
    private List<ProtocolGallery.Page> galleryPages = new ArrayList<>();
    /**图片布局集合 */
    private LinearLayout pagerLayout, activityLayout;

    /**
     * Activities shown in the grid. A refresh clears it before adding page one, load-more appends,
     * and its current size is the start offset of the next page. It is saved under "shoplist" in
     * onSaveInstanceState and read back in onCreateView.
     */
    private ArrayList<ProtocolClassifyFilter.Data.Classify> shopList = new ArrayList<>();

    /**
     * Sent as "type" with every grid request; the filter message codes set it to a value from "0"
     * to "4".
     */
    private String filterType = "0";
    /**
     * Sent as "sort" with every grid request; only message codes 2222222 and 22222222 set it to
     * "1", all others reset it to "0".
     */
    private String sortOrder = "0";
    /**
     * Slot n shows entry n-1 of the recommendation data and, when clicked, redirects using entry
     * n-1 of activeList.
     */
    private ImageView activeImage1, activeImage2, activeImage3, activeImage4;

    /**
     * Source of token, city id, city level, coordinates and located city name for every request;
     * taken from the activity's application context in onCreateView.
     */
    private DDApplication app;

    //屏幕的尺寸
    private int screenHeight, screenWidth;
    /**
     * Hosts headerView above the grid and reports scroll, alpha, tab visibility and load-more
     * events back to this fragment through the listeners set in initViews.
     */
    private LoadMoreListView loadMoreList;

    /**
     * onItemClick removes the entry keyed by the clicked classify id and writes the whole map back
     * to LoginPrefs as JSON under "cartData".
     */
    private Map<String, Object> cartData = new HashMap<>();

    /**
     * Replaced by cached or fresh recommendation data; the four image click cases check its size
     * before reading slots 0 to 3.
     */
    private List<ProtocolActive.Image> activeList;

    /**
     * Read with the same position as classifyList in onMoreClick and onItemClick.
     */
    private List<String> classifyIds = new ArrayList<>();

    /**
     * Backs classifyListAdapter, which is shown in announcementList inside the header; onItemClick
     * removes entries from it.
     */
    private List<ProtocolClassiColletction> classifyList = new ArrayList<>();

    /**
     * A single Bundle reused on every onMoreClick; its "classify_id" and "title_center" keys are
     * overwritten on each call.
     */
    private Bundle classifyArgs = new Bundle();

    private ClassificationAdapter classifyListAdapter;

    /**
     * Used by onResume to post schemeRunnable 200 ms later.
     */
    Handler handler=new Handler();

    /**
     * Clicking it opens WinAnnouncementActivity.
     */
    private ImageView winAnnouncementImage;
    /**
     * Despite being named for announcements, this list shows classifyList through
     * classifyListAdapter.
     */
    private ListView announcementList;

    private ImageView scanImage;

    private View titleBarBg;

    /**
     * Shows the current city; updateLocation, onResult and message 12323 each write it and also
     * store the same name under "Location2".
     */
    private static TextView cityNameText;
    private LinearLayout cityLayout;

    private View rootView;
    private EditText searchEdit;
    private PtrClassicRefreshLayout refreshLayout;
    /**
     * Controls the tab bar outside the list, which onTabShow makes visible once the header copy
     * has scrolled away.
     */
    private RadioTabController tabViewHelper;
    /**
     * Controls the same tabs inside headerView; both controllers post to messageHandler, and
     * onTabShow restores selection on whichever copy becomes active.
     */
    private RadioTabController headerViewHelper;
    private LinearLayout homeKindLayout, homeOnLineLayout, homeSingleLayout, homeReceiveBeanLayout;
    private View searchBar;
    private View tabView;
    /**
     * Read only for the "guideversion" check in onCreateView; other values in this class go
     * through LoginPrefs.
     */
    private SharedPreferences prefs;

    private ImageView receiveBeanImage;
    /**
     * LoginPrefs key holding the JSON of the last slider response with code "0", read back when
     * offline or the request fails.
     */
    private final static String LUNBOLIST = "lunbolist";
    /**
     * LoginPrefs key holding the JSON of the last recommendation response with code "0".
     */
    private final static String ACTIVELIST = "active";

    /**
     * LoginPrefs key holding the JSON of the last announcement response with code "0" and a
     * non-empty list.
     */
    private final static String WINLIST = "winlist";
    /**
     * True while a next-page request is in flight; refreshData then cancels that request by its
     * "list" tag instead of refusing to refresh.
     */
    private boolean isLoadingMore = false;
    /**
     * Shown once the list has scrolled two screen heights; clicking it jumps the list back to
     * position 0.
     */
    private Button backTopButton;
    /**
     * 特效执行类 （控制回到顶部的动画效果开始&结束）
     */
    private AnimationHelper backTopHelper;
    /**
     * Latest top value received in onScroll, used for the title bar fade and icon state.
     */
    private int scrollTop;
    /**
     * The view tree is built only while rootView is null, so later calls reuse it, but the four
     * header requests below run on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The restored list must replace shopList before initViews builds filterAdapter around it,
        // or the adapter would bind the empty default list.
        if (savedInstanceState != null) {
            shopList = (ArrayList<ProtocolClassifyFilter.Data.Classify>) savedInstanceState.getSerializable("shoplist");
        }
        try {
            if (getActivity() != null) {
                WindowManager wm = this.getActivity().getWindowManager();
                app = (DDApplication) this.getActivity().getApplicationContext();
                prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                Display display = wm.getDefaultDisplay();
                // Display.getWidth and getHeight give pixel sizes; screenHeight sets the
                // back-to-top threshold in onScrollAlpha.
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
                // Views, banner sizing, the guide and the city label are set up once per fragment
                // instance; later calls skip straight to the requests.
                if (rootView == null) {
                    backTopHelper = new AnimationHelper();
                    initViews(inflater);
                    initBanner();
                    // Cached header data is shown only on a fresh start, not when state is being
                    // restored.
                    if (savedInstanceState == null)
                        loadCache();
                    // The guide appears while "guideversion" still reads the default "0";
                    // showGuide then stores the version name, so the check fails afterwards.
                    if (prefs.getString("guideversion", "0").equals("0")) {
                        showGuide(inflater);
                    }
                    updateLocation();
                }
            }
            // These requests are tagged with this fragment, which lets handleScroll cancel them
            // together when a refresh is abandoned.
            requestSliders(app.getToken(), app.getCityId(), app.getCityLevel());
            requestRecommendActivities(app.getToken(), app.getCityId(), app.getCityLevel());
            checkUpdate();
            requestAffiche(app.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // rootView survives view recreation and can still be attached to the previous container;
        // it is detached so it can be returned and added again without already having a parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * 取缓存数据填充界面
     */
    private void loadCache() {
        // Each of the three caches is parsed on its own; a view is filled only when its parse
        // yields an object with a non-empty data list, otherwise it keeps its defaults.
        ProtocolGallery galleryItems = JsonUtil.
                parse(LoginPrefs.getString(getActivity(), LUNBOLIST, ""), ProtocolGallery.class);
        if (galleryItems != null && galleryItems.getData().size() > 0) {
            galleryPages = galleryItems.getData();
            showGallery(galleryPages);
        }
        ProtocolActive activeItem = JsonUtil.parse(LoginPrefs.getString(getActivity(), ACTIVELIST, ""), ProtocolActive.class);
        if (activeItem != null && activeItem.getData().size() > 0) {
            activeList = activeItem.getData();
            showActiveImages(activeItem);
        }
        ProtocolHomeWIn winItems = JsonUtil.parse(LoginPrefs.getString(getActivity(), WINLIST, ""), ProtocolHomeWIn.class);
        if (winItems != null && winItems.getData().size() > 0) {
            winList = winItems.getData();
            initWinSwitcher();
        }
    }

    /**
     * Inflates the screen, configures the refresh header, adds headerView to the list, wires every
     * click and scroll listener, and binds both adapters.
     */
    private void initViews(LayoutInflater mInflater) {
        rootView = mInflater.inflate(R.layout.fragment_home, null);
        refreshLayout = (PtrClassicRefreshLayout) rootView.findViewById(R.id.rotate_header_web_view_frame);
        scanImage = (ImageView) rootView.findViewById(R.id.zxing_img);
        // The custom header is set both as the header view and as a UI handler, so it is drawn in
        // place and also follows the pull and refresh states.
        final CustomPtrHeader header = new CustomPtrHeader(getActivity());
        PtrFrameLayout.LayoutParams header1 = new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT);
        header.setLayoutParams(header1);
        header.setPadding(0, DensityUtils.dp2px(getActivity(), 15), 0, DensityUtils.dp2px(getActivity(), 10));
        header.setPtrFrameLayout(refreshLayout);
        // The header stays visible while refreshing, and each refresh shows for at least 500 ms
        // and then takes 500 ms to close.
        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.setLoadingMinTime(500);
        refreshLayout.setDurationToCloseHeader(500);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        // Inflated separately and added as a list header so the banner, images and categories
        // scroll together with the grid.
        headerView = mInflater.inflate(R.layout.pager_header_arrival_header, null);
        tabView = rootView.findViewById(R.id.tabview);
        homeKindLayout = (LinearLayout) headerView.findViewById(R.id.home_kind_layout);
        homeOnLineLayout = (LinearLayout) headerView.findViewById(R.id.home_on_line);
        pagerLayout = (LinearLayout) headerView.findViewById(R.id.layout);
        activityLayout = (LinearLayout) headerView.findViewById(R.id.activity_layout);
        com.cynodor.network.BannerSizer.sizePagerLayout(getActivity(), pagerLayout);
        com.cynodor.network.BannerSizer.sizeActivityLayout(getActivity(), activityLayout);
        homeSingleLayout = (LinearLayout) headerView.findViewById(R.id.home_single_layout);
        homeReceiveBeanLayout = (LinearLayout) headerView.findViewById(R.id.home_receive_bean_layout);
        receiveBeanImage = (ImageView) headerView.findViewById(R.id.receive_bean_image);
        activeImage1 = (ImageView) headerView.findViewById(R.id.imageView1);
        activeImage2 = (ImageView) headerView.findViewById(R.id.imageView2);
        activeImage3 = (ImageView) headerView.findViewById(R.id.imageView3);
        activeImage4 = (ImageView) headerView.findViewById(R.id.imageView4);
        // Both controllers receive messageHandler, so tab selections come back as the filter
        // message codes handled there.
        tabViewHelper = new RadioTabController(getActivity(), tabView, messageHandler);
        headerViewHelper = new RadioTabController(getActivity(), headerView, messageHandler);
        backTopButton = (Button) rootView.findViewById(R.id.back_top);
        searchBar = rootView.findViewById(R.id.search_bar);
        titleBarBg = rootView.findViewById(R.id.home_title_bar_bg_view);
        cityLayout = (LinearLayout) rootView.findViewById(R.id.city_linearlayout);
        cityNameText = (TextView) rootView.findViewById(R.id.cityname);
        winAnnouncementImage = (ImageView) headerView.findViewById(R.id.zhongjiang);
        winAnnouncementImage.setOnClickListener(this);
        searchEdit = (EditText) rootView.findViewById(R.id.search_edit);
        announcementList = (ListView) headerView.findViewById(R.id.listview);
        winSwitcher = (UpDownViewSwitcher) headerView.findViewById(R.id.home_view_switcher);
        loadMoreList = (LoadMoreListView) rootView.findViewById(R.id.load_more_grid_view);
        // Added before setAdapter, since older ListView versions do not accept a header view once
        // an adapter is set.
        loadMoreList.addHeaderView(headerView);
        loadMoreList.setScrolltopListener(this);
        loadMoreList.setScrollAphaListener(this);
        loadMoreList.setOnLoadMoreListener(this);
        loadMoreList.setTabListener(this);
        // 监听城市选择与活动状态变化
        com.cynodor.view.ActivityRegistry.getInstance().getEventCenter().addTripleStringCallback((TripleStringCallback) this);
        com.cynodor.view.ActivityRegistry.getInstance().getEventCenter().addQuadStringListener((QuadStringListener) this);
        filterAdapter = new ClassifyPingpuAdapter(getActivity(), shopList);
        goodsAdapter = new GridAdapterWrapper<>(getActivity(), filterAdapter);
        goodsAdapter.setColumnCount(2);
        loadMoreList.setAdapter(goodsAdapter);
        classifyListAdapter = new ClassificationAdapter(getActivity(), classifyList);
        // The adapter is created around classifyList, so removing an entry and calling
        // notifyDataSetChanged updates the header list.
        announcementList.setAdapter(classifyListAdapter);
        classifyListAdapter.notifyDataSetChanged();
        cityLayout.setOnClickListener(this);
        backTopButton.setOnClickListener(this);
        searchEdit.requestFocus();
        searchEdit.setOnClickListener(this);

        homeKindLayout.setOnClickListener(this);
        homeOnLineLayout.setOnClickListener(this);

        homeSingleLayout.setOnClickListener(this);
        activeImage1.setOnClickListener(this);
        activeImage2.setOnClickListener(this);
        activeImage3.setOnClickListener(this);
        activeImage4.setOnClickListener(this);
        scanImage.setOnClickListener(this);

        homeReceiveBeanLayout.setOnClickListener(this);

        classifyListAdapter.setOnMoreClickListener((ClassificationAdapter.MoreClickListener) this);
        classifyListAdapter.setOnItemClickListener((ClassificationAdapter.ItemClickListener) this);
        classifyListAdapter.setOnInnerItemClickListener((ClassificationAdapter.InnerItemClickListener) this);

        // Greys the clicked item's description at once and marks the item selected so the adapter
        // keeps it grey, then opens its details with request code 15.
        goodsAdapter.setOnItemClickListener(new GridAdapterWrapper.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int pos, int realPos) {
                try {
                    TextView goods_description = (TextView) view.findViewById(R.id.goods_description);
                    goods_description.setTextColor(getResources().getColor(R.color._9999999));
                    shopList.get(realPos).setSeleted(true);
                    filterAdapter.notifyDataSetChanged();
                    Bundle bundle = new Bundle();
                    bundle.putString("activity_id", shopList.get(realPos).getId());
                    launchForResult(getActivity(), DetailsFragmentActivity.class, bundle, 15);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //下拉刷新
        refreshLayout.setPtrHandler(new com.cynodor.cube.PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return com.cynodor.cube.PtrHandler.checkContentCanBePulledDown(frame, loadMoreList, header);
            }
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshData();
            }
        });
        //添加一个空击屏蔽
        searchBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return true;
            }
        });
    }

    /**
     * Sets the bean and know images on the guide layout, anchors the guide to receiveBeanImage,
     * and shows it. It then stores the current version name under "guideversion" so onCreateView
     * does not show it again.
     */
    public void showGuide(LayoutInflater inflater) {
        View guideImage = inflater.inflate(R.layout.guide_view, null);
        ImageView guide_view_flag = (ImageView) guideImage.findViewById(R.id.guide_view_flag);
        ImageView guide_view = (ImageView) guideImage.findViewById(R.id.guide_view);
        guide_view_flag.setImageResource(R.mipmap.guide_bean);
        guide_view.setImageResource(R.mipmap.guide_know);
        final com.sbingo.guide.a.a_2 builder = new com.sbingo.guide.a.a_2(getActivity(), VersionUtils.getVersionName(getActivity()), true);
        builder.a(receiveBeanImage,
                guideImage, com.sbingo.guide.a.b.LEFT_BOTTOM, com.sbingo.guide.a.c.CIRCULAR);
        // Tapping the know image hands the dismissal back to the guide builder.
        guide_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                builder.b();
            }
        });
        builder.a();
        LoginPrefs.putString(getActivity(), "guideversion", VersionUtils.getVersionName(getActivity()));
    }

    /**
     * 设置地址
     */
    private void updateLocation() {
        // Chooses the city label from the located name (app.getLocationName()), the last shown
        // name ("Location2") and the flag "Location", which is "1" once the user has picked a
        // city. Every branch writes the shown name back to "Location2".
        String location_name2 = LoginPrefs.getString(getActivity(), "Location2", "");
        String location_select = LoginPrefs.getString(getActivity(), "Location", "");

        LogUtil.logInfo("infoss", "location_name2" + location_name2);
        LogUtil.logInfo("infoss", "ac.getLocaion_name()" + app.getLocationName());
        // With no located name, the last shown name is kept; if there is none either, the
        // nationwide string is shown and stored.
        if (StringUtil.isEmpty(app.getLocationName())) {
            if (!StringUtil.isEmpty(location_name2)) {
                cityNameText.setText(location_name2);
                LoginPrefs.putString(getActivity(), "Location2", location_name2);
            } else {
                cityNameText.setText(getResources().getString(R.string.nationwide));
                LoginPrefs.putString(getActivity(), "Location2", getResources().getString(R.string.nationwide));
            }
        } else {
            if (!StringUtil.isEmpty(location_name2)) {
                // Example: located "A", stored "B", no manual pick, so "B" stays on screen and
                // MultiCityDialog offers "A". Message 12323 in messageHandler switches the label
                // to the located city.
                if (!app.getLocationName().equals(location_name2) && !location_select.equals("1")) {
                    cityNameText.setText(location_name2);
                    LoginPrefs.putString(getActivity(), "Location2", location_name2);
                    MultiCityDialog multiCityDialog = new MultiCityDialog(getActivity(),
                            String.format(getResources().getString(R.string.location_multi), app.getLocationName()),
                            messageHandler);
                    multiCityDialog.show();
                } else {
                    cityNameText.setText(location_name2);
                    LoginPrefs.putString(getActivity(), "Location2", location_name2);
                }
            } else {
                // Located name present but nothing stored yet, so the located name becomes the
                // label.
                cityNameText.setText(app.getLocationName());
                LoginPrefs.putString(getActivity(), "Location2", app.getLocationName());
            }
        }
    }

    /**
     * Pauses the announcement rotation while the fragment is hidden with show/hide transactions
     * and resumes it when shown, matching onPause and onResume.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (winSwitcher != null) {
                winSwitcher.startSwitching();
            }
        } else {
            if (winSwitcher != null) {
                winSwitcher.stopSwitching();
            }
        }
    }

    @SuppressLint("CutPasteId")
    private void initBanner() {
        RelativeLayout mBannerLayout = (RelativeLayout) headerView.findViewById(R.id.banner_framelayout);
        banner = (BGABanner) headerView.findViewById(R.id.banner);
        com.cynodor.network.BannerSizer.sizeBanner(getActivity(), mBannerLayout);
    }

    /**
     * Installs a listener that fills each incoming switcher view from winList, then sets the item
     * layout that the switcher uses.
     */
    private void initWinSwitcher() {
        winSwitcher.setSwitcheNextViewListener(new UpDownViewSwitcher.OnSwitchNextViewListener() {
            @Override
            public void onSwitchNextView(View nextView, final int index) {
                // index counts switches and keeps growing, so index % winList.size() wraps it back
                // into the list; with 5 entries, index 7 reads entry 2.
                if (nextView != null && winList.size() > 0) {
                    TextView tv2 = (TextView) nextView.findViewById(R.id.tv2);
                    ImageView announcement_goods_img = (ImageView) nextView.findViewById(R.id.announcement_goods_img);
                    // More than one win selects the congratulation text that includes the count;
                    // otherwise the shorter text is used. Both take the first user's nickname and
                    // the item name.
                    if (Integer.parseInt(winList.get(index % winList.size()).getWin_total()) > 1) {
                        tv2.setText(TextUtil.createCongratsSpan(getActivity(),
                                winList.get(index % winList.size()).getUser_list().get(0).getNick_name(),
                                winList.get(index % winList.size()).getWin_total(),
                                winList.get(index % winList.size()).getName(), R.color.login_regist_color));
                    } else {
                        tv2.setText(TextUtil.createCongratsSimpleSpan(getActivity(),
                                winList.get(index % winList.size()).getUser_list().get(0).getNick_name(),
                                winList.get(index % winList.size()).getName(), R.color.login_regist_color));
                    }
                    // Only the first small image of the entry is loaded; the placeholder shows
                    // until Glide finishes.
                    Glide.with(getActivity()).load(winList.get(index % winList.size()).getImg_little().get(0)).dontAnimate()
                    .placeholder(R.mipmap.default_try).into(announcement_goods_img);
                    nextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (winList.size() >= 0) {
                                    Bundle bundle = new Bundle();
                                    // Clicking the shown entry opens its activity details using
                                    // the same wrapped index.
                                    bundle.putString("activity_id", winList.get(index % winList.size()).getActivity_id());
                                    launchActivity(getActivity(), DetailsFragmentActivity.class, bundle);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
        winSwitcher.setContentLayout(R.layout.layout_announcement);
    }

    /**
     * Takes the first middle-sized image of every page as a banner URL, sets a click delegate and
     * an image adapter, and then hands the URLs to the banner.
     */
    private void showGallery(List<ProtocolGallery.Page> imageUrl) {
        try {
            if (imageUrl != null && imageUrl.size() > 0) {
                // The URL list is rebuilt only for non-empty input; on empty input the earlier
                // URLs are passed to setData again.
                bannerUrls.clear();
                for (int f = 0; f < imageUrl.size(); f++) {
                    bannerUrls.add(imageUrl.get(f).getImg_middling().get(0));
                }
                banner.setDelegate(new BGABanner.Delegate() {
                    @Override
                    public void onBannerItemClick(BGABanner banner, View itemView, Object model, int position) {
                        try {
                            // Every caller passes galleryPages, so the banner position lines up
                            // with the page that supplied its URL.
                            ProtocolGallery.Page pageItem = galleryPages.get(position);
                            handleRedirect(pageItem.getRedirect_type(), pageItem.getUrl(), pageItem.getActivity_id(),
                                    pageItem.getShop_id(), pageItem.getIs_inner());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                banner.setAdapter(new BGABanner.Adapter() {
                    @Override
                    public void fillBannerItem(BGABanner banner, View itemView, Object model, int position) {
                        Glide.with(getActivity()).load(model).placeholder(R.mipmap.default_gallery)
                                .crossFade().into((ImageView) itemView);
                    }
                });
            }
            // Auto play is on only with two or more images; a single image stays still.
            if (bannerUrls.size() > 1) {
                banner.setAutoPlayAble(true);
            } else {
                banner.setAutoPlayAble(false);
            }
            banner.setData(bannerUrls, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the signed token, city id and city level as a plain-text body; the body is parsed into
     * ProtocolGallery by GsonSerializer before onResponse runs.
     */
    private void requestSliders(String token, String city_id, String city_level) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("city_id", city_id);
        params.put("city_level", city_level);
        OkHttpUtils.postString().tag(this).url("https://api.shop.example/v1/slider/list/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(getActivity(), params)).build()
                .execute(new FastCallback(new GsonSerializer()) {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleGallery((ProtocolGallery) response, id);
                    }

                    // On failure the refresh is closed and the banner falls back to the cached
                    // slider JSON, if any.
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        isLoading = false;
                        refreshLayout.refreshComplete();
                        // Message 1 makes the search bar visible again 500 ms later, since
                        // handleScroll hides it while the list is pulled down.
                        messageHandler.sendEmptyMessageDelayed(1, 500);
                        ProtocolGallery galleryItems = JsonUtil.
                                parse(LoginPrefs.getString(getActivity(), LUNBOLIST, ""), ProtocolGallery.class);
                        if (galleryItems != null && galleryItems.getData().size() > 0) {
                            galleryPages = galleryItems.getData();
                            showGallery(galleryPages);
                        }
                    }

                    public void handleGallery(ProtocolGallery response, int id) {
                        if (response != null) {
                            try {
                                // During a refresh the old pages are dropped even if the code is
                                // not "0"; the banner then keeps the URLs it already had until
                                // showGallery runs again.
                                if (isRefresh) {
                                    galleryPages.clear();
                                }
                                if (response.getCode().equals("0")) {
                                    galleryPages.clear();
                                    galleryPages.addAll(response.getData());
                                    LoginPrefs.putString(getActivity(), LUNBOLIST, JSON.toJSONString(response));
                                    // The server's preset becomes the search hint, which both the
                                    // search box and the category entry pass on as
                                    // "search_content".
                                    searchEdit.setHint(response.getPreset());
                                    showGallery(galleryPages);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The refresh is ended and isLoading cleared on every response, including
                        // a null response or a non-"0" code.
                        refreshLayout.refreshComplete();
                        isLoading = false;
                        messageHandler.sendEmptyMessageDelayed(1, 500);
                    }
                });
    }

    /**
     * 加载热门推荐数据
     *
     * @param token
     * @param city_id
     * @param city_level
     */
    private void requestRecommendActivities(String token, String city_id, String city_level) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("city_id", city_id);
        params.put("city_level", city_level);
        OkHttpUtils.postString().tag(this).url("https://api.shop.example/v1/recommend/activity/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(getActivity(), params)).build()
                .execute(new FastCallback(new GsonSerializer()) {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleActive((ProtocolActive) response, id);

                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A failed request still clears isLoading and shows the cached
                        // recommendations, if any.
                        isLoading = false;
                        ProtocolActive activeItem = JsonUtil.parse
                                (LoginPrefs.getString(getActivity(), ACTIVELIST, ""), ProtocolActive.class);
                        if (activeItem != null && activeItem.getData().size() > 0) {
                            activeList = activeItem.getData();
                            showActiveImages(activeItem);
                        }
                    }

                    public void handleActive(ProtocolActive response, int id) {
                        // Only a code of "0" replaces activeList, caches the JSON and redraws the
                        // images; isLoading is cleared only in that case.
                        if (response != null && response.getCode().equals("0")) {
                            try {
                                activeList = response.getData();
                                LoginPrefs.putString(getActivity(), ACTIVELIST, JSON.toJSONString(response));
                                showActiveImages(response);
                                isLoading = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * 加载公告数据
     *
     * @param token
     */
    private void requestAffiche(String token) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        OkHttpUtils.postString().tag(this).url("https://api.shop.example/v1/home/affiche/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(getActivity(), params)).build()
                .execute(new FastCallback(new GsonSerializer()) {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleWin((ProtocolHomeWIn) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // On failure the switcher is rebuilt from the cached announcements, if
                        // any.
                        isLoading = false;
                        ProtocolHomeWIn winItems = JsonUtil.
                                parse(LoginPrefs.getString(getActivity(), WINLIST, ""), ProtocolHomeWIn.class);
                        if (winItems != null && winItems.getData().size() > 0) {
                            winList = winItems.getData();
                            initWinSwitcher();
                        }
                    }

                    public void handleWin(ProtocolHomeWIn response, int id) {
                        if (response != null) {
                            try {
                                if (isRefresh) {
                                    winList.clear();
                                }
                                // The announcement switcher is rebuilt and the response is cached
                                // only when the new list is non-empty.
                                if (response.getCode().equals("0")) {
                                    winList.clear();
                                    winList.addAll(response.getData());
                                    if (winList.size() > 0) {
                                        initWinSwitcher();
                                        LoginPrefs.putString(getActivity(), WINLIST,
                                                JSON.toJSONString(response));
                                    }
                                }
                                // Cleared for any non-null response, whatever its code.
                                isLoading = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * 首页的加载的活动数据
     *
     * @param token
     * @param longitude
     * @param latitude
     * @param city_id
     * @param city_level
     * @param type
     * @param sort
     * @param start
     */
    private void requestHomeActivities(String token, String longitude, String latitude, String
            city_id, String city_level, String type, String sort, int start) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        params.put("city_id", city_id);
        params.put("city_level", city_level);
        params.put("type", type);
        params.put("sort", sort);
        params.put("start", start);
        // Tagged "list" rather than with the fragment, so refreshData can cancel a pending next
        // page without touching the header requests.
        OkHttpUtils.postString().tag("list").url("https://api.shop.example/v1/home/activity/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(getActivity(), params)).build()
                .execute(new FastCallback(new GsonSerializer()) {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleShop((ProtocolShop) response, id);
                    }

                    // The failure footer is shown only when there are items to stay under; an
                    // empty grid just hides the loading state and gets the network error message.
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        isLoading = false;
                        isLoadingMore = false;
                        if (shopList.size() != 0) {
                            loadMoreList.loadMoreFailed();
                        }
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), getActivity());
                    }

                    // Hides the loading indicator, merges the page into shopList, redraws the grid
                    // and clears both loading flags, whether or not the response succeeded.
                    public void handleShop(ProtocolShop response, int id) {
                        dismissLoading();
                        if (response != null) {
                            try {
                                // isRefresh stays true after a refresh until onLoadMore sets it
                                // false, so the first page after a refresh or filter change
                                // replaces the list rather than extending it.
                                if (isRefresh) {
                                    shopList.clear();
                                }
                                if (response.getCode().equals("0")) {
                                    // Example: a refresh that returns 10 items leaves shopList at
                                    // 10; the next load-more with start 10 that returns 10 more
                                    // leaves 20.
                                    shopList.addAll(response.getData().getList());
                                    updateLoadMoreState(response);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        filterAdapter.notifyDataSetChanged();
                        isLoading = false;
                        isLoadingMore = false;
                        // When the server reports no next page, message 13 is posted after 100 ms
                        // and feeds the list an idle scroll state, so its footer logic runs again.
                        if (response != null && response.getData() != null
                                && !"true".equals(response.getData().getHasNextPage())) {
                            messageHandler.sendEmptyMessageDelayed(13, 100);
                        }
                    }
                });
    }

    /**
     * 检查是否更新
     */
    private void checkUpdate() {
        Map<String, Object> params = new HashMap<>();
        OkHttpUtils.postString().tag(this).url("https://api.shop.example/v1/check/update/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(getActivity(), params)).build()
                .execute(new FastCallback(new GsonSerializer()) {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleVersion((ProtocolVersion) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    public void handleVersion(ProtocolVersion response, int id) {
                        if (response != null && response.getCode().equals("0")) {
                            try {
                                if (!StringUtil.isEmpty(response.getData().getUpdate_status())) {
                                    // The dialog needs an update_status other than "0" and an
                                    // is_remind other than "0"; update_status itself is passed to
                                    // the dialog as isFocus.
                                    if (!response.getData().getUpdate_status().equals("0") &&
                                            !response.getData().getIs_remind().equals("0")) {
                                        String Apkurl = response.getData().getUpdate_url();
                                        String isFocus = response.getData().getUpdate_status();
                                        VersionDialog versionDialog = new VersionDialog(getActivity(),
                                                getResources().getString(R.string.check_version_hint), Apkurl, isFocus);
                                        versionDialog.show();
                                    }
                                }
                                String area_version = response.getData().getArea_version();
                                String city_version = LoginPrefs.getString(getActivity(), "city_version", "");
                                // A new area version clears the city table, stores the version and
                                // removes "city_pin".
                                if (!area_version.equals(city_version)) {
                                    CityDao dbCityOperation = new CityDao();
                                    dbCityOperation.clearCities(getActivity());
                                    LoginPrefs.putString(getActivity(), "city_version", area_version);
                                    LoginPrefs.remove(getActivity(), "city_pin");
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                });
    }

    /**
     * Loads data entries 0 to 3 into the four slots in order. With fewer than four entries the
     * index lookup throws and is caught, so the earlier slots update and the later ones keep their
     * old images; with 2 entries, slots 1 and 2 change.
     */
    public void showActiveImages(ProtocolActive response) {
        try {
            Glide.with(getActivity()).load(response.getData().get(0).getImg_middling().get(0))
                    .dontAnimate().placeholder(R.mipmap.default_try).into(activeImage1);
            Glide.with(getActivity()).load(response.getData().get(1).getImg_middling().get(0))
                    .dontAnimate().placeholder(R.mipmap.default_gallery).into(activeImage2);
            Glide.with(getActivity()).load(response.getData().get(2).getImg_middling().get(0))
                    .dontAnimate().placeholder(R.mipmap.default_try).into(activeImage3);
            Glide.with(getActivity()).load(response.getData().get(3).getImg_middling().get(0))
                    .dontAnimate().placeholder(R.mipmap.default_try).into(activeImage4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新加载数据
     */
    private void refreshData() {
        // A pending next page is cancelled so the refresh can go ahead; any other load in progress
        // makes the refresh return without doing anything.
        if (isLoadingMore) {
            OkHttpUtils.getInstance().cancelTag("list");
        } else {
            if (isLoading) return;
        }
        // Clears the no-more-data footer state before page one is loaded again.
        loadMoreList.setNoMoreData(false);
        isLoading = true;
        isRefresh = true;
        requestSliders(app.getToken(), app.getCityId(), app.getCityLevel());
        requestRecommendActivities(app.getToken(), app.getCityId(), app.getCityLevel());
        requestAffiche(app.getToken());
        requestHomeActivities(app.getToken(), app.getLongitude(), app.getLatitude(),
                app.getCityId(), app.getCityLevel(), filterType, sortOrder, 0);
    }

    @Override
    public void onLoadMore() {
        if (!isLoading) {
            isRefresh = false;
            isLoading = true;
            isLoadingMore = true;
            requestHomeActivities(app.getToken(), app.getLongitude(), app.getLatitude(),
                    app.getCityId(), app.getCityLevel(), filterType, sortOrder, shopList.size());
        }
    }

    /**
     * 滚动回到顶部按钮
     */
    @Override
    public void onScrollAlpha(int scrollheight, int scrollheight2) {
        if (scrollheight >= screenHeight * 2) {
            backTopHelper.show(getActivity(), backTopButton);
            backTopButton.setVisibility(View.VISIBLE);
        } else {
            backTopButton.setVisibility(View.GONE);
            backTopHelper.hide(getActivity(), backTopButton);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches every click registered in initViews by view id.
        switch (v.getId()) {
            case R.id.back_top:
                loadMoreList.setSelection(0);
                break;
            case R.id.zhongjiang:
                launchActivity(getActivity(), WinAnnouncementActivity.class);
                break;
            case R.id.search_edit:
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("turn_type", "1");
                    // The hint is passed on only when non-empty, so SearchActivity gets
                    // "search_content" only after a slider response has set a preset.
                    if (!StringUtil.isEmpty(searchEdit.getHint().toString())) {
                        bundle.putString("search_content", searchEdit.getHint().toString());
                    }
                    launchActivity(getActivity(), SearchActivity.class, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.city_linearlayout:
                // Request code 11 opens the city picker; the chosen city comes back through
                // onResult via the event center.
                launchForResult(getActivity(), CityPickerActivity.class, 11);
                break;
            case R.id.zxing_img:
                // Without the camera permission it is requested with code 11, and
                // onRequestPermissionsResult checks again to decide whether to open the scanner.
                if (VersionUtils.hasPermission(Manifest.permission.CAMERA, getActivity())) {
                    launchActivity(getActivity(), CaptureActivity.class);
                } else {
                    com.zhy.m.permission.MPermissions.requestPermissions(this, 11, Manifest.permission.CAMERA);
                }
                break;
            case R.id.home_kind_layout:
                try {
                    Bundle bundle = new Bundle();
                    if (!StringUtil.isEmpty(searchEdit.getHint().toString())) {
                        bundle.putString("search_content", searchEdit.getHint().toString());
                    }
                    launchActivity(getActivity(), ClassificationActivity.class, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.home_on_line:
                Bundle statusStyleOne = new Bundle();
                statusStyleOne.putString("status", "2");
                statusStyleOne.putString("title_center", "即将上线");
                launchActivity(getActivity(), ClassificationDetailActivity.class, statusStyleOne);
                break;
            case R.id.home_single_layout:
                launchActivity(getActivity(), BaskActivity.class);
                break;
            case R.id.home_receive_bean_layout:
                // Logged-in users get the bean page in WebActivity; others are sent to
                // LoginActivity with a slide-in animation.
                if (isAutoLogin()) {
                    Bundle urlBundle = new Bundle();
                    urlBundle.putString("home_url", "https://api.shop.example/v1/h5/pick/beans/");
                    launchActivity(getActivity(), WebActivity.class, urlBundle);
                } else {
                    launchActivity(getActivity(), LoginActivity.class);
                    getActivity().overridePendingTransition(R.anim.in_to_top, R.anim.to_static);
                }
                break;
            case R.id.imageView1:
                // Each slot reads its entry only when the list is long enough to hold it.
                if (activeList != null && activeList.size() > 0) {
                    ProtocolActive.Image imageItem1 = activeList.get(0);
                    handleRedirect(imageItem1.getRedirect_type(), imageItem1.getUrl(), imageItem1.getActivity_id(),
                            imageItem1.getShop_id(), imageItem1.getIs_inner());
                }
                break;
            case R.id.imageView2:
                if (activeList != null && activeList.size() > 1) {
                    ProtocolActive.Image imageItem2 = activeList.get(1);
                    handleRedirect(imageItem2.getRedirect_type(), imageItem2.getUrl(), imageItem2.getActivity_id(), imageItem2.getShop_id(), imageItem2.getIs_inner());
                }
                break;
            case R.id.imageView3:
                if (activeList != null && activeList.size() > 2) {
                    ProtocolActive.Image imageItem3 = activeList.get(2);
                    handleRedirect(imageItem3.getRedirect_type(), imageItem3.getUrl(), imageItem3.getActivity_id(), imageItem3.getShop_id(), imageItem3.getIs_inner());
                }
                break;
            case R.id.imageView4:
                if (activeList != null && activeList.size() > 3) {
                    ProtocolActive.Image imageItem4 = activeList.get(3);
                    handleRedirect(imageItem4.getRedirect_type(), imageItem4.getUrl(), imageItem4.getActivity_id(),
                            imageItem4.getShop_id(), imageItem4.getIs_inner());
                }
                break;
        }
    }

    /**
     * 滚动改变透明度改变颜色
     *
     * @param top
     */
    @Override
    public void onScroll(int top, int scrollY) {
        try {
            scrollTop = top;
            handleScroll(scrollTop);
            if (scrollTop > com.cynodor.network.DensityUtils.dp2px(getActivity(), 20.0f)) {
                titleBarBg.setBackgroundColor(getResources().getColor(R.color.white));
                // setAlpha exists only above API 10; older devices skip the fade and lower the
                // icon threshold to 20 dp instead.
                if (Build.VERSION.SDK_INT > 10) {
                    titleBarBg.setAlpha(scrollTop * 1f / com.cynodor.network.DensityUtils.dp2px(getActivity(), 100.0f));
                }else{
                    scrollThreshold=20;
                }
            } else {
                titleBarBg.setBackgroundColor(0);
            }
            // The isSelected checks make the icons change only when the threshold is crossed, not
            // on every scroll event.
            if (scrollTop > com.cynodor.network.DensityUtils.dp2px(getActivity(), scrollThreshold) && !scanImage.isSelected()) {
                cityLayout.setSelected(true);
                scanImage.setSelected(true);
            } else if (scrollTop <= com.cynodor.network.DensityUtils.dp2px(getActivity(), scrollThreshold) && scanImage.isSelected()) {
                scanImage.setSelected(false);
                cityLayout.setSelected(false);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 标题栏图标切换选中状态的滚动距离（dp），不支持透明度时为20
     */
    private static int scrollThreshold = 40;

    /**
     * A value below -10 means the list is pulled down and the search bar is hidden. Once it
     * returns to -10 or above, the bar shows again, and a refresh still in flight is abandoned by
     * cancelling both request tags and closing the header.
     */
    public void handleScroll(int scroll) {
        try {
            if (scroll < -10) {
                searchBar.setVisibility(View.INVISIBLE);
            } else {
                searchBar.setVisibility(View.VISIBLE);
                if (refreshLayout.isRefreshing() && isLoading) {
                    OkHttpUtils.getInstance().cancelTag(this);
                    OkHttpUtils.getInstance().cancelTag("list");
                    isLoading = false;
                    refreshLayout.refreshComplete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTabShow(final boolean show) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    if (!isTabShown) {
                        isTabShown = true;
                        tabView.setVisibility(View.VISIBLE);
                        // The tab copy that becomes visible has its selection restored, so the
                        // visible copy shows the current filter.
                        tabViewHelper.restoreSelection();
                    }
                } else {
                    if (isTabShown) {
                        isTabShown = false;
                        tabView.setVisibility(View.GONE);
                        headerViewHelper.restoreSelection();
                    }
                }
            }
        });
    }

    @Override
    public void onMoreClick(int position) {
        classifyArgs.putString("classify_id", classifyIds.get(position));
        classifyArgs.putString("title_center", classifyList.get(position).getCategory_name());
        switch (classifyList.get(position).getList().get(0).getCategory()) {
            case "0":
                launchActivity(getActivity(), ClassificationDetailGoodsActivity.class, classifyArgs);
                break;
            case "1":
                launchActivity(getActivity(), ClassificationDetailServiceActivity.class, classifyArgs);
                break;
        }
    }

    @Override
    public void onItemClick(int position) {
        cartData.remove(classifyIds.get(position));
        LoginPrefs.putString(getActivity(), "cartData", JsonUtil.toJson(cartData));
        classifyList.remove(position);
        ListViewUtils.setListViewHeight(announcementList);
        classifyListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onInnerItemClick(View view, int position) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("activity_id", classifyList.get(position).getList().get(position).getId());
            launchActivity(getActivity(), DetailsFragmentActivity.class, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes a banner or activity-image click by redirect type: "0" store, "1" activity details,
     * "2" web page, "3" and "4" category detail. Each target opens only when the value it needs is
     * non-empty.
     */
    public void handleRedirect(String redirect_type, String url, String active_id, String shop_id, String is_inner) {
        Bundle bundle = new Bundle();
        // A missing redirect type matches no case.
        switch (String.valueOf(redirect_type)) {
            case "0":
                bundle.putString("shop_id", shop_id);
                if (!StringUtil.isEmpty(shop_id)) {
                    launchActivity(getActivity(), StoreActivity.class, bundle);
                }
                break;
            case "1":
                bundle.putString("activity_id", active_id);
                if (!StringUtil.isEmpty(active_id)) {
                    launchActivity(getActivity(), DetailsFragmentActivity.class, bundle);
                }
                break;
            case "2":
                bundle.putString("home_url", url);
                if (!StringUtil.isEmpty(url)) {
                    // An is_inner of "0" opens the page inside the app, after login if needed; any
                    // other value hands the URL to an outside app through ACTION_VIEW.
                    if (is_inner.equals("0")) {
                        if (isAutoLogin()) {
                            launchActivity(getActivity(), WebActivity.class, bundle);
                        } else {
                            launchActivity(getActivity(), LoginActivity.class);
                        }
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        startActivity(intent);
                    }
                }
                break;
            case "3":
                bundle.putString("classify_id", active_id);
                bundle.putString("keyword", url);
                bundle.putString("title_center", url);
                // Type 3 needs both the category id and the keyword in url, whereas type 4 below
                // needs only the keyword.
                if (!StringUtil.isEmpty(active_id) && !StringUtil.isEmpty(url)) {
                    launchActivity(getActivity(), ClassificationDetailActivity.class, bundle);
                }
                break;
            case "4":
                bundle.putString("classify_id", active_id);
                bundle.putString("keyword", url);
                bundle.putString("title_center", url);
                if (!StringUtil.isEmpty(url)) {
                    launchActivity(getActivity(), ClassificationDetailActivity.class, bundle);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (winSwitcher != null) {
                winSwitcher.startSwitching();
            }
            // 延迟打开外部链接带入的订单详情
            handler.postDelayed(schemeRunnable, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (winSwitcher != null) {
            winSwitcher.stopSwitching();
        }
    }

    /**
     * Sets the footer after each successful page. An empty list, or one of 10 items or fewer,
     * hides it; above 10 it shows, and a hasNextPage other than "true" switches it to the
     * no-more-data state. For example, 8 items hide it, while 20 items with "false" show the end
     * state.
     */
    public void updateLoadMoreState(ProtocolShop response) {
        if (shopList.size() == 0) {
            loadMoreList.setFooterHidden(true);
        } else if (shopList.size() > 10) {
            loadMoreList.setFooterHidden(false);
            if (!response.getData().getHasNextPage().equals("true")) {
                loadMoreList.setNoMoreData(true);
            }
        } else {
            loadMoreList.setFooterHidden(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (VersionUtils.hasPermission(Manifest.permission.CAMERA, getActivity())) {
            launchActivity(getActivity(), CaptureActivity.class);
        } else {
            NormalDialog hintDialog = new NormalDialog(getActivity(), messageHandler,
                    getResources().getString(R.string.camera_unpermission),
                    getResources().getString(R.string.sure));
            hintDialog.show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResult(String name, String city_id, String city_level) {
        app.setCityId(city_id);
        app.setCityLevel(city_level);
        cityNameText.setText(name);
        LoginPrefs.putString(getActivity(), "city_id", city_id);
        LoginPrefs.putString(getActivity(), "city_level", city_level);
        LoginPrefs.putString(getActivity(), "Location2", name);
        LoginPrefs.putString(getActivity(), "Location", "1");
        refreshData();
    }

    @Override
    public void onQuadEvent(String activity_id, String part_number, String win_status, String activity_status) {
        try {
            if (!StringUtil.isEmpty(activity_id) && !StringUtil.isEmpty(part_number) && !StringUtil.isEmpty(activity_status) && !StringUtil.isEmpty(win_status)) {
                for (int i = 0; i < shopList.size(); i++) {
                    if (activity_id.equals(shopList.get(i).getId())) {
                        shopList.get(i).setPart_number(part_number);
                        shopList.get(i).setActivity_status(activity_status);
                        shopList.get(i).setWin_status(win_status);
                    }
                }
            }
            filterAdapter.notifyDataSetChanged();
            goodsAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开外部链接保存的订单详情
     */
    Runnable schemeRunnable = new Runnable() {
        @Override
        public void run() {
            openSchemeOrder();
        }
    };

    /**
     * Opens the order detail only when both the scene and the id were stored, then removes both
     * keys so the same order opens only once.
     */
    private void openSchemeOrder() {
        String scene = LoginPrefs.getString(getActivity(), "scheme_scene", "");
        String id = LoginPrefs.getString(getActivity(), "scheme_id", "");
        if (!StringUtil.isEmpty(scene) && !StringUtil.isEmpty(id)) {
            Bundle bundle = new Bundle();
            bundle.putString("order_id", id);
            BaseActivity.showActivity(getActivity(), WinOrderDetailActivity.class, bundle);
            LoginPrefs.remove(getActivity(), "scheme_scene");
            LoginPrefs.remove(getActivity(), "scheme_id");
        }
    }

    /**
     * Receives delayed UI steps and messages from the tab controllers and dialogs it was given to,
     * by message code.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    searchBar.setVisibility(View.VISIBLE);
                    break;
                case 13:
                    // Code 13 feeds the list an idle scroll state so its footer logic runs again
                    // after the last page arrives.
                    loadMoreList.onScrollStateChanged(loadMoreList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                    break;
                // Each code sets a filter and reloads page one: 1111 is type 0, 11111 is type 1,
                // 111111 is type 2, 1111111 and 2222222 are type 3 with sort 0 and 1, and 11111111
                // and 22222222 are type 4 with sort 0 and 1. Unlike refreshData, these neither
                // check nor set isLoading.
                case 1111:
                case 11111:
                case 111111:
                case 1111111:
                case 2222222:
                case 11111111:
                case 22222222:
                    switch (msg.what) {
                        case 1111:
                            filterType = "0";
                            sortOrder = "0";
                            isRefresh = true;
                            loadMoreList.setNoMoreData(false);
                            requestHomeActivities(app.getToken(), app.getLongitude(), app.getLatitude(),
                                    app.getCityId(), app.getCityLevel(), filterType, sortOrder, 0);
                            break;
                        case 11111:
                            filterType = "1";
                            sortOrder = "0";
                            isRefresh = true;
                            loadMoreList.setNoMoreData(false);
                            requestHomeActivities(app.getToken(), app.getLongitude(), app.getLatitude(),
                                    app.getCityId(), app.getCityLevel(), filterType, sortOrder, 0);
                            break;
                        case 111111:
                            filterType = "2";
                            sortOrder = "0";
                            isRefresh = true;
                            loadMoreList.setNoMoreData(false);
                            requestHomeActivities(app.getToken(), app.getLongitude(), app.getLatitude(),
                                    app.getCityId(), app.getCityLevel(), filterType, sortOrder, 0);
                            break;
                        case 1111111:
                            filterType = "3";
                            sortOrder = "0";
                            isRefresh = true;
                            loadMoreList.setNoMoreData(false);
                            requestHomeActivities(app.getToken(), app.getLongitude(), app.getLatitude(),
                                    app.getCityId(), app.getCityLevel(), filterType, sortOrder, 0);
                            break;
                        case 2222222:
                            filterType = "3";
                            sortOrder = "1";
                            isRefresh = true;
                            loadMoreList.setNoMoreData(false);
                            requestHomeActivities(app.getToken(), app.getLongitude(), app.getLatitude(),
                                    app.getCityId(), app.getCityLevel(), filterType, sortOrder, 0);
                            break;
                        case 11111111:
                            filterType = "4";
                            sortOrder = "0";
                            isRefresh = true;
                            loadMoreList.setNoMoreData(false);
                            requestHomeActivities(app.getToken(), app.getLongitude(), app.getLatitude(),
                                    app.getCityId(), app.getCityLevel(), filterType, sortOrder, 0);
                            break;
                        case 22222222:
                            filterType = "4";
                            sortOrder = "1";
                            isRefresh = true;
                            loadMoreList.setNoMoreData(false);
                            requestHomeActivities(app.getToken(), app.getLongitude(), app.getLatitude(),
                                    app.getCityId(), app.getCityLevel(), filterType, sortOrder, 0);
                            break;
                    }
                    break;
                // Switches the label to the located city, marks the choice as made, reloads the
                // stored city id and level into the app, and refreshes the screen.
                case 12323:
                    cityNameText.setText(app.getLocationName());
                    LoginPrefs.putString(getActivity(), "Location2", app.getLocationName());
                    LoginPrefs.putString(getActivity(), "Location", "1");
                    String city_id = LoginPrefs.getString(getActivity(), "city_id", "");
                    String city_level = LoginPrefs.getString(getActivity(), "city_level", "");
                    app.setCityId(city_id);
                    app.setCityLevel(city_level);
                    refreshData();
                    break;
                // Code 13432 opens the app's settings screen.
                case 13432:
                    VersionUtils.openAppSettings(getActivity());
                    break;
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("shoplist", shopList);
        super.onSaveInstanceState(outState);
    }
}
