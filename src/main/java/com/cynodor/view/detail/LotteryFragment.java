/*
 * Shows a pull-to-refresh, paged list of lottery activities, each counting down its remaining time
 * once per second, with a back-to-top button that appears after deep scrolling. A pull-down or a
 * load-more sets the requesting flag and calls requestList, which posts the filter fields and a
 * start offset. The response callback clears the list on a refresh, works out each new item's
 * remaining time, appends the items and restarts the countdown timer. The timer runs on its own
 * thread, changes the shared item objects and posts message 1 to refreshHandler, which redraws the
 * adapter on the handler's thread.
 */
package com.cynodor.view.detail;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.adapter.ClassifyAdapter;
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
import com.cynodor.network.TimeUtils;
import com.cynodor.scrollablelayout.scrollablelayoutlib.helper.ScrollableView;
import com.cynodor.view.DDApplication;
import com.cynodor.view.BaseFragment;
import com.cynodor.view.activity.DetailsFragmentActivity;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.LoadMoreListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.MediaType;

public class LotteryFragment extends BaseFragment implements ScrollableView, LoadMoreListView.ScrollListener, LoadMoreListView.OnLoadMoreListener {

    private View rootView;
    /**
     * At most one timer is kept here: startCountdown cancels the previous one before making a new
     * one, and onDestroyView cancels the last.
     */
    private Timer timer;
    private LoadMoreListView listView; //这是抽奖的listview

    private LinearLayout emptyLayout;
    private ImageView emptyImage;                //无网络或者无数据时出现的图片
    private int pageNumber = 0;
    private ArrayList<ProtocolClassifyFilter.Data.Classify> classifyList = new ArrayList<ProtocolClassifyFilter.Data.Classify>();
    private PtrClassicFrameLayout refreshLayout;

    /**
     * Checked by refreshData and onLoadMore so neither starts a request while one of theirs is
     * running; both response callbacks clear it.
     */
    private boolean requesting; //去请求,判断是正在加载
    /**
     * True for a refresh and false for a load-more; handleResponse uses it to decide whether to
     * clear classifyList before appending the new page.
     */
    private boolean refreshing; //是不是刷新
    private Button backTopButton;
    private AnimationHelper backTopHelper;  //返回顶部的动画监听
    private DDApplication app;
    private ClassifyAdapter adapter;    //抽奖列表适配器
    public TimerTask countdownTask; //倒计时的任务类
    /**
     * These filter values are sent unchanged with every request; nothing in this fragment assigns
     * new values to them.
     */
    private String classifyId = "";
    private String authId = "";
    private String orderType = "";
    private String brandId = "";
    private String category = "";
    private String status = "0";
    private String keyword = "";
    private String type = "1";
    /**
     * Height of the default display in pixels, used by onScroll as the back-to-top threshold.
     */
    private int screenHeight;


    //返回顶部的点击事件
    ClickDebounceListener backTopClickListener=new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()){
                case R.id.back_top:
                    listView.setSelection(0);
                    break;
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so
     * adapter redraws asked for by the timer thread run there, not on the timer thread.
     */
    Handler refreshHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so views are found and wired only once; later calls reuse
        // the same rootView and list.
        if (getActivity() != null && rootView == null) {
            app = (DDApplication)getActivity().getApplicationContext();
            rootView = inflater.inflate(R.layout.lottery_fragment_part, null);
            WindowManager wm1 = this.getActivity().getWindowManager();
            Display display = wm1.getDefaultDisplay();
            screenHeight = display.getHeight();
            backTopHelper=new AnimationHelper();

            initViews();
        }
        // Runs on every onCreateView call, including when the cached view is reused, so each time
        // the view comes back the list reloads from the start through onRefreshBegin and
        // refreshData.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh(true);
            }
        }, 150);

        // A reused view may still be attached to an earlier container, and returning a view that
        // already has a parent makes adding it fail, so it is detached first.
        ViewGroup parent = (ViewGroup)rootView.getParent();

        if(parent!= null){
            parent.removeView(rootView);
        }

        return rootView;
    }

    private void initViews() {
        //下拉刷新的控件
        refreshLayout = (PtrClassicFrameLayout)rootView.findViewById(R.id.winners_layout_header_web_view_frame);

        //自定义头部的下拉刷新的实质布局
        final CustomPtrHeader header = new CustomPtrHeader(getActivity());
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, DensityUtils.dp2px(getActivity(), 15), 0, DensityUtils.dp2px(getActivity(), 10));
        header.setPtrFrameLayout(refreshLayout);

        // Keeps the header visible while loading, shows the loading state for at least 500 ms, and
        // takes 500 ms to close the header.
        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.setLoadingMinTime(500);
        refreshLayout.setDurationToCloseHeader(500);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the list cannot scroll further up, so the pull
                // works only at the top of the list.
                return PtrHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshData();
            }
        });

        //返回顶部的button
        backTopButton=(Button)rootView.findViewById(R.id.back_top);
        //返回顶部的控件点击事件
        backTopButton.setOnClickListener(backTopClickListener);
        listView = (LoadMoreListView)rootView.findViewById(R.id.winners_layout_load_more_list_view);
        listView.setScrolltopListener(this);
        // The adapter shares classifyList, so any change to that list or its items appears after
        // notifyDataSetChanged.
        adapter = new ClassifyAdapter(getActivity(), classifyList);
        listView.setAdapter(adapter);
        listView.setOnLoadMoreListener(this);
        // Greys the tapped item's description, marks it selected and opens the detail screen with
        // its id; any exception, such as a position outside classifyList, is printed and the click
        // goes no further.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    TextView textView = (TextView) view.findViewById(R.id.goods_description);

                    textView.setTextColor(getResources().getColor(R.color._999999));
                    classifyList.get(position).setSeleted(true);
                    adapter.notifyDataSetChanged();

                    Bundle mBundle = new Bundle();
                    mBundle.putString("activity_id", classifyList.get(position).getId());
                    BaseFragment.launchActivity(getActivity(), DetailsFragmentActivity.class, mBundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        setupTitle();

        emptyImage = (ImageView)rootView.findViewById(R.id.image_view); //设置background_layout的背景图片
        emptyLayout = (LinearLayout)rootView.findViewById(R.id.background_layout);
    }

    private void setupTitle() {
        ImageView leftImage = (ImageView)rootView.findViewById(R.id.back);
        leftImage.setVisibility(View.GONE);

        TextView mTitleCenter = (TextView)rootView.findViewById(R.id.title_center);
        mTitleCenter.setText(getResources().getString(R.string.fragment_lottery));
    }

    private void refreshData() {
        if (!requesting) {
            // Load-more is switched off while a refresh runs, so the offset cannot be taken from a
            // list that is about to be cleared.
            listView.setLoadMoreEnabled(false);
            requesting = true;
            refreshing = true;
            // Start offset "0" asks for the first page.
            requestList(app.getToken(), keyword, type, classifyId, category, brandId, authId, orderType, status, app.getLongitude(), app.getLatitude(), app.getCityId(), app.getCityLevel(), "0");
        }
    }

    @Override
    public void onLoadMore() {
        if (!requesting) {
            refreshing = false;
            requesting = true;
            // The offset is the number of items already shown; with 20 items loaded, start is
            // "20", so the next page follows the last visible item.
            requestList(app.getToken(), keyword, type, classifyId, category, brandId, authId, orderType, status, app.getLongitude(), app.getLatitude(), app.getCityId(), app.getCityLevel(), classifyList.size() + "");
        }
    }

    /**
     * All fourteen values go into a map, which RequestSigner turns into the plain-text body. The
     * reply is parsed into ProtocolClassifyFilter. The request is tagged with this fragment so
     * onDestroyView can cancel it.
     */
    private void requestList(String token, String keyword, String type, String classify_id, String category, String brand_id, String auth_id, String order_type, String status, String longitude, String latitude, String city_id, String city_level, String start) {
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
        OkHttpUtils.postString().url("https://api.lottery.example/v1/activity/list/").tag(this)
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(getActivity(), params))
                .build().execute(new FastCallback(new GsonSerializer()) {
            @Override
            public void onResponse(Object response, int id) {
                handleResponse((ProtocolClassifyFilter)response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Resets the request state and closes the header so another pull or load-more can
                // start, then shows the no-network image and the error message.
                dismissLoading();
                requesting = false;
                refreshLayout.refreshComplete();
                // loadMoreFailed is only called when the list already has items.
                if (classifyList.size() > 0) {
                    listView.loadMoreFailed();
                }
                ListEmptyHelper.showNoNetworkImage(getActivity(),classifyList,emptyImage,emptyLayout);//设置无网络图片
                NetworkErrorHandler.showNetworkError(id,e.getMessage(),getActivity());

            }

            // refreshComplete and the cleared flag run after the try block, so they happen for a
            // null response, an unexpected code and a parsing exception alike.
            public void handleResponse(ProtocolClassifyFilter response, int id) {
                dismissLoading();
                if (response != null) {
                    try {
                        // The list is only cleared once the code is "0", so a refresh answered
                        // with another code keeps the items already shown.
                        if (response.getCode().equals("0")) {
                            if (refreshing) {
                                classifyList.clear();
                            }
                            // Remaining times are filled in on the new items before they join the
                            // list the timer will walk.
                            updateRemainTimes(response.getData().getList());
                            // Each successful page restarts the single timer over a copy of the
                            // whole list. It holds the same objects as classifyList, so the
                            // adapter shows the decrements.
                            classifyList.addAll(response.getData().getList());
                            startCountdown(new ArrayList<ProtocolClassifyFilter.Data.Classify>(classifyList));

                            adapter.notifyDataSetChanged();
                           ListEmptyHelper.updateListState(classifyList,emptyImage,emptyLayout,listView,response.getData().getHasNextPage(),getResources().getDrawable(R.mipmap.un_data));//设置无数据图片
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                refreshLayout.refreshComplete();
                requesting = false;
            }
        });
    }

    /**
     * The task changes the given list's items in place, one tick per second, until the timer is
     * cancelled or replaced.
     */
    public void startCountdown(final List<ProtocolClassifyFilter.Data.Classify> list) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        countdownTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < list.size(); i++) {
                        //本地更新系统时间剩余<1s 即认为活动到期
                        if (list.get(i).getRemaintime() < 1000) {
                            list.get(i).setActivity_status("2");    //活动状态设置为已结束
                        } else {
                            list.get(i).setRemaintime(list.get(i).getRemaintime() - 1000);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent on every tick, even for an empty list, so the adapter redraws once a second
                // while the timer lives.
                refreshHandler.sendEmptyMessage(1);
            }
        };

        // The first run has no delay, so every item loses 1000 ms as soon as the countdown starts;
        // the runs after that are about one second apart.
        timer.schedule(countdownTask, 0, 1000);
    }

    /**
     * Each item's remaining time is TimeUtils.millisBetween of its system_time and end_time,
     * worked out here once per page and then counted down locally.
     */
    private void updateRemainTimes(List<ProtocolClassifyFilter.Data.Classify> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setRemaintime(TimeUtils.millisBetween(list.get(i).getSystem_time(), list.get(i).getEnd_time()));
        }
    }



    @Override
    public View getScrollableView() {
        // Gives the outer scrollable layout the list whose scroll position it must follow.
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Acts only while the fragment is visible and the "Login" preference is "1": it reloads
        // from the start if the list is empty, then removes the preference so it acts once for
        // each time the flag is set.
        if (isVisible() && LoginPrefs.getString(getActivity(), "Login", "").equals("1")) {
            if (classifyList.size() <= 0) {
                requestList(app.getToken(), keyword, type, classifyId, category, brandId, authId, orderType, status, app.getLongitude(), app.getLatitude(), app.getCityId(), app.getCityLevel(), "0");
            }
            LoginPrefs.remove(getActivity(), "Login");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling requests tagged with this fragment keeps their callbacks from reaching the
        // destroyed views; cancelling the timer stops the once-a-second ticks.
        OkHttpUtils.getInstance().cancelTag(this);
        if (timer != null) {
            timer.cancel();
        }
    }



    @Override
    public void onScroll(int scrollheight, int scrollheight2) {
        // The button appears once the second scroll value reaches twice the screen height; on a
        // 1920-pixel screen that is 3840, and below that the button is hidden.
        if (scrollheight2 >= (screenHeight*2)) {
            backTopHelper.show(getActivity(),backTopButton);
            backTopButton.setVisibility(View.VISIBLE);
        }else{
            backTopButton.setVisibility(View.GONE);
            backTopHelper.hide(getActivity(),backTopButton);
        }


    }


}
