/*
 * Shows one activity's detail page: a signed POST fetches its data, and the result fills an image
 * gallery, info text, and lists of records, history, show posts and winners. The first load starts
 * when the pull-to-refresh view is put into its refreshing state after the view is created. Later
 * loads come from pulling down, from the countdown reaching zero and from onResume after a login.
 * The response object is kept in protocolDetail and shared with the countdown, whose Timer thread
 * posts ticks to timerHandler. loadDetail reports status values to the host through the listeners
 * set by the setters, and the host should set them before data arrives.
 */
package com.cynodor.view.detail;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.adapter.BaskAdapter2;
import com.cynodor.adapter.GalleryAdapter;
import com.cynodor.adapter.RecordAdapter2;
import com.cynodor.adapter.RecordHistoryAdapter;
import com.cynodor.adapter.WinnerAdapter;
import com.cynodor.bean.ProtocolDetail;
import com.cynodor.request.RequestSigner;
import com.cynodor.callback.OctoStringCallback;
import com.cynodor.callback.QuadStringCallback;
import com.cynodor.callback.StringCallback;
import com.cynodor.callback.StringListener;
import com.cynodor.network.BannerSizer;
import com.cynodor.network.DensityUtils;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.ListViewUtils;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.MapNavigator;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.network.ProgressUtils;
import com.cynodor.network.TimeUtils;
import com.cynodor.pulltorefresh.PullToRefreshBase;
import com.cynodor.pulltorefresh.PullToRefreshScrollView;
import com.cynodor.tools.DateUtil;
import com.cynodor.tools.TextUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.BaseFragment;
import com.cynodor.view.DDApplication;
import com.cynodor.view.activity.BaskActivity;
import com.cynodor.view.activity.DetailsFragmentActivity;
import com.cynodor.view.activity.PhaseActivity;
import com.cynodor.view.activity.RecoredActivity;
import com.cynodor.view.activity.TheWinnersActivity;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.HintPopupWindow;
import com.cynodor.view.widget.MyGallery;
import com.cynodor.view.widget.MyLinearLayoutForListView;
import com.cynodor.view.widget.VerticalViewPager;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * Also acts as the gallery's item-click listener, registered in setupGallery, though its
 * onItemClick body does nothing.
 */
public class DetailFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private TextView titleText, numberText;  //标题编号
    private TextView endTimeText, startTimeText;//结束时间
    private TextView hourText, minuteText, secondsText;//小时、分、秒
    private TextView progressText, allNumText, remainNumText;//百分比 总共多少人 剩余多少
    private TextView priceText, addressText, ticketWayText, ticketLimitText;//价值 地址 领奖方式 奖券限制
    private ProgressBar progressBar;//进度条
    /**
     * Sent as activity_id in every detail request; the no-argument constructor leaves it null.
     */
    private String activityId;

    private LinearLayout callPhoneLayout;//电话
    private RelativeLayout recordLayout, baskLayout;//参与记录 晒单
    private RelativeLayout phaseOutLayout, winningLayout;//往期 中奖名单
    private LinearLayout recordContainer, baskContainer;//参与记录 晒单
    private LinearLayout phaseContainer, winningContainer;//往期 中奖名单
    private LinearLayout timeLayout, ticketLimitLayout;//剩余时间 奖券限制

    private RelativeLayout readyEndLayout;
    private ImageView flagImage;
    private ImageView questionImage;
    private RelativeLayout contentLayout;

    private RecordAdapter2 recordAdapter;
    /**
     * These lists and the four below are handed to their adapters in setupLists, so they must be
     * cleared and refilled in place, never reassigned, or the adapters would keep showing the old
     * objects.
     */
    private List<ProtocolDetail.Info.Recored> recordList = new ArrayList<>();//参与记录
    private ListView recordListView;
    private RecordHistoryAdapter historyAdapter;
    private List<ProtocolDetail.Info.History> historyList = new ArrayList<>();//往期比价
    private ListView phaseListView;
    private BaskAdapter2 baskAdapter;
    private List<ProtocolDetail.Info.Bask> baskList = new ArrayList<>();//晒单
    private MyLinearLayoutForListView baskListView;
    private BaskAdapter2 baskAdapter1;
    /**
     * Holds at most the second show record, while baskList holds the first, so the two bask views
     * show one entry each.
     */
    private List<ProtocolDetail.Info.Bask> baskList1 = new ArrayList<>();//晒单
    private MyLinearLayoutForListView baskListView2;
    private WinnerAdapter winnerAdapter;
    private List<ProtocolDetail.Info.Win_User> winnerList = new ArrayList<>();//中奖名单
    private GridView winningGridView;
    private DecimalFormat priceFormat = new DecimalFormat("#.00000");//保留5位小数点

    //下拉箭头
    private LinearLayout pullLayout;
    private TextView pullDetailText;

    //图片轮播
    private ScrollView scrollView;
    private ImageView galleryBackground;
    private MyGallery gallery;
    private LinearLayout pagerPointLayout;
    /**
     * One dot per banner image, rebuilt by showBanner; selectedIndex is the dot currently marked
     * as selected.
     */
    private ImageView[] pointImages;
    private int selectedIndex;
    private GalleryAdapter bannerAdapter;
    private DDApplication app;

    private int currentPosition = 0;

    /**
     * Created in startCountdown and cleared by cancelCountdown, so at most one countdown runs when
     * the cancel-then-start order in fillDetail is kept.
     */
    public TimerTask timerTask;
    private Timer timer;
    /**
     * bannerUrls is the gallery's own copy, filled by showBanner from imageUrls, which collects
     * the response's image list.
     */
    private List<String> bannerUrls = new ArrayList();
    private List<String> imageUrls = new ArrayList();
    /**
     * loading blocks a second loadData while a request is in flight; isRefresh makes a successful
     * response clear the lists before refilling them.
     */
    private boolean loading;
    private boolean isRefresh;


    private PullToRefreshScrollView refreshScrollView;
    /**
     * Debounced so that rapid taps don't open the same screen twice; each screen-opening case
     * passes an id from the loaded protocolDetail, so taps before the first successful load do
     * nothing.
     */
    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            Bundle bundle = new Bundle();
            switch (v.getId()) {
                case R.id.recored_relativelayout:
                    if (protocolDetail != null) {
                        bundle.putString("activity_id", protocolDetail.getData().getId());
                        launchActivity(getActivity(), RecoredActivity.class, bundle);
                    }
                    break;
                case R.id.bask_relativelayout:
                    if (protocolDetail != null) {
                        bundle.putString("activity_id", protocolDetail.getData().getId());
                        launchActivity(getActivity(), BaskActivity.class, bundle);
                    }
                    break;
                case R.id.phase_out_relativelayout:
                    if (protocolDetail != null) {
                        bundle.putString("product_id",
                                protocolDetail.getData().getProduct_id());
                        launchActivity(getActivity(), PhaseActivity.class, bundle);
                    }
                    break;
                case R.id.winning_relativelayout:
                    if (protocolDetail != null) {
                    bundle.putString("activity_id", protocolDetail.getData().getId());
                        launchActivity(getActivity(), TheWinnersActivity.class, bundle);
                    }
                    break;
                case R.id.address://跳转地图
                    // Navigation only starts when the named map app package is installed, using
                    // the latitude and longitude from the loaded detail; otherwise a toast is
                    // shown.
                    if (MapNavigator.isAppInstalled(getActivity(), "com.autonavi.minimap")) {
                        MapNavigator.navigate(getActivity(), "test", null, protocolDetail.getData().getLat(), protocolDetail.getData().getLon(), "0", "0");
                    } else {
                        ToastUtil.showToast(getActivity(), "请先安装高德地图");
                    }
                    break;
                case R.id.detail_question://问号
                    showHint();
                    break;
                case R.id.pull_layout://下拉箭头
                    // Moves the vertical pager to its second page, the one whose title is set to
                    // the detail-image text in onPageSelected.
                    pager.setCurrentItem(1);
                    break;
            }
        }
    };
    /**
     * Built with the no-argument Handler, so it runs on the looper of the thread that created the
     * fragment; the Timer thread only sends messages here and never touches views itself.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Reads the remaining time that the timer task lowers on the same
                    // ProtocolDetail object, split into hour, minute and second strings.
                    String s[] = TimeUtils.toHmsParts(protocolDetail.getRemaintime());
                    hourText.setText(s[0]);
                    minuteText.setText(s[1]);
                    secondsText.setText(s[2]);
                    break;
                case 2:
                    // Sent when the countdown drops below one second, so the page reloads to pick
                    // up the new state.
                    loadData();
                    break;
                default:
                    break;
            }
        }
    };
    private ProtocolDetail protocolDetail;
    private View rootView;

    /**
     * Used by the host to pass the id to load and the pager whose page changes drive the title and
     * the pull hint.
     */
    @SuppressLint("ValidFragment")
    public DetailFragment(String activityId, VerticalViewPager pager) {
        this.pager = pager;
        this.activityId = activityId;
    }

    /**
     * Leaves activityId and pager null; with a null pager, bindViews adds no page listener.
     */
    public DetailFragment() {

    }

    /**
     * statusListener is null-checked in fillDetail. refreshListener and followListener are called
     * without a check inside try blocks, so a missing one ends that step early. titleListener is
     * called unguarded from onPageSelected.
     */
    private QuadStringCallback refreshListener;
    private StringListener titleListener;
    private OctoStringCallback statusListener;
    private StringCallback followListener;

    public void setRefreshListener(QuadStringCallback refreshListener) {
        this.refreshListener = refreshListener;
    }

    private VerticalViewPager pager;


    public void setTitleListener(StringListener titleListener) {
        this.titleListener = titleListener;
    }


    public void setStatusListener(OctoStringCallback statusListener) {
        this.statusListener = statusListener;
    }


    public void setFollowListener(StringCallback followListener) {
        this.followListener = followListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public ProtocolDetail getProtocolDetail() {
        return protocolDetail;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so the layout's root layout params are not applied against the
        // container.
        rootView = inflater.inflate(R.layout.details_up, null);
        app = (DDApplication) getActivity().getApplication();
        bindViews(rootView);

        // Entering the refreshing state is the first-load path, because loadData is otherwise
        // reached only through pullRefreshListener, the countdown and onResume's login check. The
        // delay is 350 ms on API 24 and above and 250 ms below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            refreshScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshScrollView.setRefreshing();
                }
            }, 350);
        } else {
            refreshScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshScrollView.setRefreshing();
                }
            }, 250);
        }

        return rootView;
    }


    private void bindViews(View view) {

        refreshScrollView = view.findViewById(R.id.scrollview);
        // Only pull-down from the top is allowed, and that gesture calls pullRefreshListener.
        refreshScrollView.setPullToRefreshOverScrollEnabled(false);
        refreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshScrollView.setOnRefreshListener(pullRefreshListener);
        scrollView = refreshScrollView.getRefreshableView();
        scrollView.setFillViewport(true);

        // 数据加载前隐藏内容
        contentLayout = view.findViewById(R.id.content_layout);
        // Stays invisible until a response with code "0" arrives, so an error leaves the page
        // blank behind the toast.
        contentLayout.setVisibility(View.INVISIBLE);

        RelativeLayout mBannerLayout = view.findViewById(R.id.banner_framelayout);

        galleryBackground = view.findViewById(R.id.nonair_gallery_bj);
        gallery = view.findViewById(R.id.homehospital_banner);
        pagerPointLayout = view.findViewById(R.id.pager_point_linear);
        // 调整布局
        BannerSizer.applySquare(getActivity(), mBannerLayout);

        titleText = view.findViewById(R.id.detail_title);
        numberText = view.findViewById(R.id.number_text);
        endTimeText = view.findViewById(R.id.endtime);
        startTimeText = view.findViewById(R.id.startime);

        hourText = view.findViewById(R.id.hour_text);
        minuteText = view.findViewById(R.id.minute_text);
        secondsText = view.findViewById(R.id.seconds_text);

        progressText = view.findViewById(R.id.progress_num);
        allNumText = view.findViewById(R.id.all_num);
        remainNumText = view.findViewById(R.id.remain_num);

        priceText = view.findViewById(R.id.price);
        addressText = view.findViewById(R.id.address);
        ticketWayText = view.findViewById(R.id.ticket_way_name);
        ticketLimitText = view.findViewById(R.id.ticket_limit);

        progressBar = view.findViewById(R.id.cpb_progresbar);

        recordLayout = view.findViewById(R.id.recored_relativelayout);
        baskLayout = view.findViewById(R.id.bask_relativelayout);
        phaseOutLayout = view.findViewById(R.id.phase_out_relativelayout);
        winningLayout = view.findViewById(R.id.winning_relativelayout);
        callPhoneLayout = view.findViewById(R.id.callphone_layout);

        baskContainer = view.findViewById(R.id.linear_bask);
        recordContainer = view.findViewById(R.id.linear_recored);
        phaseContainer = view.findViewById(R.id.linear_phase);
        timeLayout = view.findViewById(R.id.time_layout);
        winningContainer = view.findViewById(R.id.linear_winning);
        ticketLimitLayout = view.findViewById(R.id.ticket_limit_Layout);

        readyEndLayout = view.findViewById(R.id.ready_end_layout);
        flagImage = view.findViewById(R.id.flag_image);
        questionImage = view.findViewById(R.id.detail_question);

        recordListView = view.findViewById(R.id.recored_listview);
        phaseListView = view.findViewById(R.id.plase_out_listview);
        winningGridView = view.findViewById(R.id.winning_gridview);
        baskListView = view.findViewById(R.id.basklistview);
        baskListView2 = view.findViewById(R.id.basklistview1);

        // These lists sit inside the scroll view and are made non-focusable so that they do not
        // take focus when filled.
        recordListView.setFocusable(false);
        phaseListView.setFocusable(false);
        winningGridView.setFocusable(false);

        pullLayout = view.findViewById(R.id.pull_layout);
        pullDetailText = view.findViewById(R.id.pull_detail);

        pullLayout.setOnClickListener(clickListener);
        baskLayout.setOnClickListener(clickListener);
        recordLayout.setOnClickListener(clickListener);
        phaseOutLayout.setOnClickListener(clickListener);
        winningLayout.setOnClickListener(clickListener);
        questionImage.setOnClickListener(clickListener);
        addressText.setOnClickListener(clickListener);

        // Must run after every findViewById above, because setupLists sets pullLayout's visibility
        // and attaches adapters to the lists bound here.
        setupGallery();
        setupLists();
        if (pager != null) {
            // Page 0 shows the detail title and the up-pull hint; any other page shows the image
            // title and the bottom-pull hint.
            pager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int position) {
                    if (position == 0) {
                        titleListener.onValue(getResources().getString(R.string.active_detail));
                        pullDetailText.setText(getResources().getString(R.string.up_Pull));
                    } else {
                        titleListener.onValue(getResources().getString(R.string.detail_image));
                        pullDetailText.setText(getResources().getString(R.string.buttom_Pull));
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
        }
    }


    PullToRefreshBase.OnRefreshListener<ScrollView> pullRefreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
            // Skipped when detached, since loadData reads app and the request signer needs the
            // activity.
            if (getActivity() != null) {
                loadData();
            }
        }
    };

    /**
     * 列表设置数据
     */
    private void setupLists() {
        //晒单列表
        baskAdapter = new BaskAdapter2(getActivity(), baskList);
        baskAdapter1 = new BaskAdapter2(getActivity(), baskList1);
        //中奖名单列表
        winnerAdapter = new WinnerAdapter(getActivity(), winnerList);
        //参与记录列表
        recordAdapter = new RecordAdapter2(getActivity(), recordList);
        //往期列表
        historyAdapter = new RecordHistoryAdapter(getActivity(), historyList);

        baskListView.setAdapter(baskAdapter);
        baskListView2.setAdapter(baskAdapter1);
        recordListView.setAdapter(recordAdapter);
        phaseListView.setAdapter(historyAdapter);
        winningGridView.setAdapter(winnerAdapter);

        pullLayout.setVisibility(View.VISIBLE);
        // listviews
        phaseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view0, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putString("activity_id", historyList.get(position).getId());
                BaseActivity.showActivity(getActivity(), DetailsFragmentActivity.class, bundle);
            }
        });
    }

    /**
     * Signs the token and activity id into a plain-text body and posts it; the reply is parsed by
     * Gson into a ProtocolDetail. tag(this) lets requests from this fragment be matched by tag.
     */
    private void loadDetail(String token, String activity_id) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("activity_id", activity_id);

        OkHttpUtils.postString()//
                .tag(this)//
                .url("https://api.sample-shop.example/v1/activity/info/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(getActivity(), params))
                .build()//
                .execute(new FastCallback<ProtocolDetail>(new GsonSerializer()) {
                    @Override
                    public void onResponse(ProtocolDetail o1, int i) {
                        handleResponse(o1, i);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Clearing loading lets the next pull or countdown reload go ahead;
                        // without it, every later loadData would be ignored.
                        loading = false;
                        stopRefreshing();

                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), getActivity());
                    }

                    // Only code "0" updates data and views. A null reply or any other code skips
                    // straight to the reset and notify steps at the end, which always run.
                    public void handleResponse(ProtocolDetail response, int id) {
                        if (response != null) {
                            if (response.getCode().equals("0")) {
                                contentLayout.setVisibility(View.VISIBLE);
                                //仅仅在下拉刷新的时候用
                                if (isRefresh) {
                                    imageUrls.clear();
                                    recordList.clear();
                                    historyList.clear();
                                    baskList.clear();
                                    baskList1.clear();
                                    winnerList.clear();
                                }

                                protocolDetail = response;
                                // Remaining time is measured from the server's own system_time to
                                // end_time, so the device clock does not affect the countdown.
                                try {
                                // 细节数据设置
                                    response.setRemaintime(TimeUtils.millisBetween(response.getData().getSystem_time(),
                                            response.getData().getEnd_time()));
                                    imageUrls.addAll(response.getData().getImg_middling());
                                    recordList.addAll(response.getData().getPart_record());
                                    historyList.addAll(response.getData().getHistory_record());
                                    // A response with one show record fills baskList; with two,
                                    // each list gets one. Any other count adds nothing to either
                                    // list.
                                    if (response.getData().getShow_record().size() > 0) {
                                        if (response.getData().getShow_record().size() == 2) {
                                            baskList.add(response.getData().getShow_record().get(0));
                                            baskList1.add(response.getData().getShow_record().get(1));
                                        } else if (response.getData().getShow_record().size() == 1) {
                                            baskList.add(response.getData().getShow_record().get(0));
                                        }
                                    }
                                    winnerList.addAll(response.getData().getWin_user());

                                    // The lists are filled even when the fragment is detached, but
                                    // fillDetail and showBanner run only while it is attached,
                                    // since they need resources and the activity.
                                    if (isAdded() && getActivity() != null) {
                                        fillDetail(response);
                                        // 显示图片
                                        showBanner(imageUrls);
                                    }
                                    //传id part_number win_status activity_status
                                    if ("3".equals(response.getData().getActivity_status())) {
                                        refreshListener.onQuadResult(activity_id, response.getData().getPart_number(), response.getData().getWin_status(), "1");
                                    } else {
                                        refreshListener.onQuadResult(activity_id, response.getData().getPart_number(), response.getData().getWin_status(), response.getData().getActivity_status());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                        // Runs on every reply, successful or not, so the loading flag and the
                        // refresh header are always reset.
                        loading = false;
                        stopRefreshing();
                        baskAdapter.notifyChanged();
                        baskAdapter1.notifyChanged();
                        winnerAdapter.notifyDataSetChanged();
                        recordAdapter.notifyDataSetChanged();
                        historyAdapter.notifyDataSetChanged();

                        // The list views are resized after the notify calls so their heights match
                        // the new item counts inside the scroll view.
                        ListViewUtils.setListViewHeight(recordListView);
                        ListViewUtils.setListViewHeight(phaseListView);
                    }
                });
    }

    /**
     * The Timer runs on its own thread with no initial delay, so the first tick subtracts a second
     * at once. For example, 3500 ms left gives 2500 (message 1), then 1500 (message 1), then 500,
     * which is below 1000, so the timer is cancelled and message 2 reloads the page.
     */
    public void startCountdown(ProtocolDetail response) {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // Changes the shared response object, which is the same object as
                    // protocolDetail when called from fillDetail, so the handler's message 1 reads
                    // the new value.
                    response.setRemaintime(response.getRemaintime() - 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (response.getRemaintime() < 1000) {

                    cancelCountdown();

                    timerHandler.sendEmptyMessage(2);
                } else {
                    timerHandler.sendEmptyMessage(1);
                }
            }
        };
        timer.schedule(timerTask, 0, 1000);

    }

    /**
     * Clears both references so that startCountdown can create a fresh pair. A cancelled Timer
     * cannot be scheduled again.
     */
    public void cancelCountdown() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First sets visibility by activity status; the list-size checks after the status branches
     * then decide all four containers again from the data actually loaded. The status branches
     * alone decide the time row and the countdown. Any exception ends the fill early and is only
     * printed.
     */
    public void fillDetail(ProtocolDetail response) {
        try {
            // 初始化数据
            ProtocolDetail.Info info = response.getData();
            ///Activity状态,参与状态,参与数,参与总人次,是否中奖,中奖状态,能量是否满,奖豆数
            if (statusListener != null) {
                statusListener.onOctoResult(info.getActivity_status(), info.getPart_status(), info.getAttend_number(), info.getPart_number(), info.getIs_win(), info.getWin_status(), info.getIs_energy_full(), info.getTrybean_number());
            }

            // 类别为0时隐藏电话
            if (info.getCategory().equals("0")) {
                callPhoneLayout.setVisibility(View.GONE);
            } else {
                callPhoneLayout.setVisibility(View.VISIBLE);
            }

            // Status "2" uses the gray bar drawables; every other status uses the red ones.
            if (info.getActivity_status().equals("2")) { //灰色进度条
                progressBar.setBackground(getResources().getDrawable(R.drawable.classification_progressbar_gray));
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_progressbar_gray));
            } else {//红色进度条
                progressBar.setBackground(getResources().getDrawable(R.drawable.classification_progressbar_red));
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.shape_progressbar_red));
            }

            // Only is_win equal to "1" shows the flag overlay, with the win image.
            if (info.getIs_win().equals("1")) {//中奖标识
                readyEndLayout.setVisibility(View.VISIBLE);
                flagImage.setImageDrawable(getResources().getDrawable(R.mipmap.detail_win));
            } else {
                readyEndLayout.setVisibility(View.GONE);
            }

            if (info.getActivity_status().equals("0")) {
                baskContainer.setVisibility(View.GONE);  //晒单
                recordContainer.setVisibility(View.GONE);  //参与
                phaseContainer.setVisibility(View.VISIBLE); //往期比价
                timeLayout.setVisibility(View.GONE);//剩余时间
                winningContainer.setVisibility(View.GONE);//中奖名单
            } else if (info.getActivity_status().equals("1")) {
                timeLayout.setVisibility(View.GONE);//剩余时间
                showRunningLayout();
            } else if (info.getActivity_status().equals("2")) {
                baskContainer.setVisibility(View.VISIBLE);//晒单
                recordContainer.setVisibility(View.VISIBLE);//参与
                phaseContainer.setVisibility(View.GONE);//往期比价
                timeLayout.setVisibility(View.GONE);//剩余时间
                winningContainer.setVisibility(View.VISIBLE);//中奖名单
            } else {
                // Any status other than "0", "1" or "2" shows the remaining-time row and is the
                // only case that runs the countdown.
                timeLayout.setVisibility(View.VISIBLE);//剩余时间
                showRunningLayout();
                // Stops any countdown left from an earlier response, so a reload does not leave
                // two timers running on the same handler.
                cancelCountdown();
                // A zero or negative remaining time shows the row without starting a countdown, so
                // no reload is triggered.
                if (response.getRemaintime() > 0) {
                    startCountdown(response);
                }
            }
            // These checks run after the status branches and override them. For example, status
            // "0" shows the history container, but an empty historyList hides it again here.
            if (historyList.size() <= 0) {
                phaseContainer.setVisibility(View.GONE);//往期比价
            } else {
                phaseContainer.setVisibility(View.VISIBLE);//往期比价
            }
            if (winnerList.size() <= 0) {
                winningContainer.setVisibility(View.GONE);//中奖名单
            } else {
                winningContainer.setVisibility(View.VISIBLE);//中奖名单
            }

            if (recordList.size() <= 0) {
                recordContainer.setVisibility(View.GONE);//参与记录
            } else {
                recordContainer.setVisibility(View.VISIBLE);//参与记录
            }


            if (baskList.size() <= 0 && baskList1.size() <= 0) {
                baskContainer.setVisibility(View.GONE); //晒单
            } else {
                baskContainer.setVisibility(View.VISIBLE); //晒单
            }
            // Visual status "2" and "1" put a different flag image into the title text; any other
            // value shows the plain name.
            if (info.getVisual_status().equals("2")) {
                titleText.setText(TextUtil.createReplaceSpan(getActivity(), info.getName(), R.mipmap.detail_share_flag));
            } else if (info.getVisual_status().equals("1")) {
                titleText.setText(TextUtil.createReplaceSpan(getActivity(), info.getName(), R.mipmap.detail_local_flag));
            } else {
                titleText.setText(info.getName());
            }

            numberText.setText(info.getPeriod_number()); //期号
            endTimeText.setText(DateUtil.normalizeDateTime(info.getEnd_time()));//结束时间
            startTimeText.setText(DateUtil.normalizeDateTime(info.getStart_time()));//开始时间
            // The same ProgressUtils result from participant count and attendance total feeds both
            // the percent label and the bar.
            progressText.setText(ProgressUtils.computeProgress(info.getPart_number(),
                    info.getAttend_number()) + "%");

            progressBar.setProgress(ProgressUtils.computeProgress(info.getPart_number(), info.getAttend_number()));
            followListener.onMessage(info.getIs_follow());

            // Builds text such as "12/50人", where highlightBeforeSlash styles the part before the
            // slash.
            allNumText.setText(TextUtil.highlightBeforeSlash(getActivity(), info.getPart_number() + "/" + info.getAttend_number() + "人"));//参与总人次

            remainNumText.setText(TextUtil.highlightBeforeSlash(getActivity(),
                    info.getWin_number() + "/" + info.getProduct_number() + "个"));//剩余奖品

            // 价格出现删除线
            priceText.setText(TextUtil.createPriceSpan(info.getPrice(), getActivity()));
            // setFlags replaces all existing paint flags, so only strike-through and anti-aliasing
            // remain on the price text.
            priceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            priceText.getPaint().setAntiAlias(true);

            addressText.setText(info.getLocation());
            ticketWayText.setText(info.getTicket_way_name());
            // The limit row and its text are shown only when is_limit is "1"; any other value
            // hides the row.
            if (info.getIs_limit().equals("1")) {//奖券限制
                ticketLimitLayout.setVisibility(View.VISIBLE);
                ticketLimitText.setText(info.getLimit_content());
            } else {
                ticketLimitLayout.setVisibility(View.GONE);
            }


        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Shared by status "1" and the fallback status branch. Its container choices can still be
     * overridden by the list-size checks in fillDetail.
     */
    public void showRunningLayout() {
        baskContainer.setVisibility(View.GONE);  //晒单
        recordContainer.setVisibility(View.VISIBLE);  //参与
        phaseContainer.setVisibility(View.VISIBLE); //往期比价
        winningContainer.setVisibility(View.GONE);//中奖名单
    }

    /**
     * Shows need_content in a wrap-content popup anchored below the question icon, moved 16 dp
     * right and 16 dp up. It needs a loaded protocolDetail.
     */
    public void showHint() {
        final HintPopupWindow popWinHint = new HintPopupWindow(getActivity(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, protocolDetail.getData().getNeed_content());
        if (popWinHint == null) {
            popWinHint.getContentView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        popWinHint.dismiss();
                    }
                }
            });
        }
        popWinHint.setFocusable(true);
        popWinHint.showAsDropDown(questionImage, DensityUtils.dp2px(getActivity(), 16.0F), -DensityUtils.dp2px(getActivity(), 16.0F));
        popWinHint.update();
    }

    /**
     * 图片集合
     */
    private void setupGallery() {
        bannerAdapter = new GalleryAdapter(getActivity());
        gallery.setFocusable(true);
        gallery.setSpacing(0);
        gallery.setUnselectedAlpha(1f);
        gallery.setOnItemClickListener(this);

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {
                // Gallery positions are reduced modulo the image count; with three images,
                // position 7 selects dot 1.
                currentPosition = arg2 % bannerUrls.size();
                updatePoint(currentPosition);

            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
    }

    /**
     * Enables the previously selected dot and disables the new one, so the disabled state marks
     * the current image. From dot 0 to index 2, dot 0 is enabled again and dot 2 is disabled.
     */
    private void updatePoint(int index) {
        try {
            pointImages[selectedIndex].setEnabled(true);
            pointImages[index].setEnabled(false);
            selectedIndex = index;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty list leaves the current banner and dots as they are. Otherwise the URLs are
     * copied, a new adapter is built, the dots are rebuilt from index 0 and the gallery gets the
     * new adapter.
     */
    private void showBanner(List<String> imageUrl) {
        try {
            if (imageUrl != null && imageUrl.size() > 0) {
                bannerUrls.clear();
                for (int j = 0; j < imageUrl.size(); j++) {
                    bannerUrls.add(imageUrl.get(j));
                }
                bannerAdapter = new GalleryAdapter(getActivity());
                bannerAdapter.setImageUrls(bannerUrls);
                bannerAdapter.notifyDataSetChanged();
                pointImages = new ImageView[bannerUrls.size()];
                // The margins are raw pixels, not dp.
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                ll.setMargins(5, 5, 5, 0);
                if (pagerPointLayout != null) {
                    pagerPointLayout.removeAllViews();
                }
                // Reset together with the new dot array, so updatePoint never indexes a dot from
                // an earlier, longer image list.
                selectedIndex = 0;
                for (int i = 0; i < bannerUrls.size(); i++) {
                    ImageView imageView = new ImageView(getActivity());
                    imageView.setBackgroundResource(R.drawable.zx_point2);
                    pointImages[i] = imageView;
                    pagerPointLayout.addView(imageView, ll);
                }

                // A single image shows no dots, since there is nothing to page between.
                if (bannerUrls.size() <= 1) {
                    pagerPointLayout.setVisibility(View.INVISIBLE);
                } else {
                    pagerPointLayout.setVisibility(View.VISIBLE);
                }
                // The placeholder background is hidden only once real images are being set.
                galleryBackground.setVisibility(View.INVISIBLE);
                // Passes the image count along with the adapter, the same count that bannerUrls
                // and the dot array use.
                gallery.setImageAdapter(bannerAdapter, imageUrl.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Called on success and on error, so the pull header never stays in the refreshing state after
     * a reply.
     */
    private void stopRefreshing() {
        if (refreshScrollView != null) {
            refreshScrollView.onRefreshComplete();
        }
    }

    /**
     * Ignored while a request is in flight. Both callbacks clear loading, and isRefresh makes the
     * next successful reply replace the lists instead of appending to them.
     */
    public void loadData() {
        if (!loading) {
            loading = true;
            isRefresh = true;
            loadDetail(app.getToken(), activityId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reacts only when the "Login" preference is "1", and then removes it, so one login causes
        // at most one reload here.
        if (LoginPrefs.getString(getActivity(), "Login", "").equals("1")) {
            imageUrls.clear();
            // imageUrls was just emptied, so the reload depends on recordList and historyList both
            // being empty.
            if (imageUrls.size() <= 0 && recordList.size() <= 0 && historyList.size() <= 0) {
                loadDetail(app.getToken(), activityId);
            }

            LoginPrefs.remove(getActivity(), "Login");

        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroyView() {
        // Stops the timer and drops pending tick and reload messages, so neither updates views or
        // reloads after the view is destroyed.
        cancelCountdown();
        timerHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

}
