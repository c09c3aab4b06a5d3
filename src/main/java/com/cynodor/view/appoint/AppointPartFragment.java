/*
 * Shows a pull-to-refresh, paged list of schedule entries requested from the server with type "2",
 * and opens a details screen when an entry is tapped. The first time the page is shown to the
 * user, refreshHandler triggers an automatic pull-to-refresh; its onRefreshBegin calls
 * refreshData, which calls requestSchedule with start "0". Reaching the list end calls onLoadMore,
 * which requests from the current list size. Both paths share classifyList, which the adapter
 * displays, and the loading flag, which keeps refreshData and onLoadMore from sending while a
 * request is in flight. The back-to-top button follows the scroll distance, and onResume reloads
 * an empty list when a login flag is found.
 */
package com.cynodor.view.appoint;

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
import com.cynodor.adapter.ClassifyServiceAdapter;
import com.cynodor.bean.ProtocolClassifyFilter;
import com.cynodor.bean.ProtocolShopActivityList;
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
import com.cynodor.scrollablelayout.scrollablelayoutlib.helper.ScrollableView;
import com.cynodor.view.BaseFragment;
import com.cynodor.view.DDApplication;
import com.cynodor.view.activity.DetailsFragmentActivity;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.LoadMoreListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

public class AppointPartFragment extends BaseFragment implements ScrollableView, LoadMoreListView.ScrollListener, LoadMoreListView.OnLoadMoreListener {

    /**
     * Kept across view recreation so the inflated layout, list and loaded entries survive;
     * onCreateView only builds it while it is null.
     */
    private View rootView;
    private DDApplication app;
    private LoadMoreListView listView;
    /**
     * True from the moment refreshData or onLoadMore sends a request until its success or error
     * callback finishes; both return without requesting while it is set.
     */
    private boolean loading;
    /**
     * Chooses how a successful reply is merged: true, set by refreshData, replaces the list;
     * false, set by onLoadMore, appends to it.
     */
    private boolean refreshing;

    private PtrClassicFrameLayout ptrFrame;

    /**
     * Display height in pixels, read once in onCreateView; twice this value is the back-to-top
     * threshold.
     */
    private int screenHeight;
    private AnimationHelper backTopHelper;
    private Button backTopButton;

    private ClassifyServiceAdapter adapter;

    private ImageView emptyImage;
    private LinearLayout emptyLayout;

    private int pageCount = 0;

    /**
     * Passed to the adapter and changed in place with clear, addAll and setSeleted, each time
     * followed by notifyDataSetChanged.
     */
    private ArrayList<ProtocolClassifyFilter.Data.Classify> classifyList = new ArrayList<ProtocolClassifyFilter.Data.Classify>();
    /**
     * Set once the first automatic refresh has been scheduled so later visibility changes do not
     * refresh again; reset in onDestroy.
     */
    private boolean hintSent = false;

    /**
     * Sent as the type parameter of every request from this fragment.
     */
    private String type = "2";

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup contain21er, Bundle savedInstanceState) {
        // The root view is built once and reused when the fragment view is recreated
        if (getActivity() != null && rootView == null) {
            app = (DDApplication) getActivity().getApplicationContext();
            rootView = inflater.inflate(R.layout.appoint_fragment_part, null);
            WindowManager m = getActivity().getWindowManager();
            Display d = m.getDefaultDisplay();
            screenHeight = d.getHeight();
            backTopHelper = new AnimationHelper();
            initViews();

        }
        // The cached view may still be attached to the container from an earlier onCreateView, and
        // Android throws if a view that has a parent is added again, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Wires the pull-to-refresh frame, empty-state views, back-to-top button and list once, right
     * after inflation; later methods rely on these fields being set.
     */
    private void initViews() {
        ptrFrame = (PtrClassicFrameLayout) rootView.findViewById(R.id.winners_layout_header_web_view_frame);
        final CustomPtrHeader header = new CustomPtrHeader(getActivity());
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, DensityUtils.dp2px(getActivity(), 15), 0, DensityUtils.dp2px(getActivity(), 10));
        header.setPtrFrameLayout(ptrFrame);

        ptrFrame.setKeepHeaderWhenRefresh(true);
        ptrFrame.setLoadingMinTime(500);
        ptrFrame.setDurationToCloseHeader(500);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Decides with listView rather than the content argument, so whether a pull can
                // start depends on the list itself.
                return PtrHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Both a pull by the user and the autoRefresh from refreshHandler arrive here.
                refreshData();
            }
        });

        emptyImage = (ImageView) rootView.findViewById(R.id.image_view);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.background_layout);

        backTopButton = (Button) rootView.findViewById(R.id.back_top);
        backTopButton.setOnClickListener(backTopClickListener);

        listView = (LoadMoreListView) rootView.findViewById(R.id.winners_layout_load_more_list_view);
        // Scroll offsets from the list are reported to onScroll.
        listView.setScrolltopListener(this);
        adapter = new ClassifyServiceAdapter(getActivity(), classifyList, false);
        listView.setAdapter(adapter);
        listView.setOnLoadMoreListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // Any failure while handling the tap is printed and the tap is otherwise dropped.
                try {

                    TextView goods_description = (TextView) view.findViewById(R.id.goods_description);
                    goods_description.setTextColor(getResources().getColor(R.color._999999));

                    // The tapped row is greyed at once; the selected flag is also stored on the
                    // entry and the adapter is told to redraw.
                    classifyList.get(position).setSeleted(true);
                    adapter.notifyDataSetChanged();

                    Bundle bundle = new Bundle();
                    // The details screen receives the entry's id under the key "activity_id".
                    bundle.putString("activity_id", classifyList.get(position).getId());
                    launchActivity(getActivity(), DetailsFragmentActivity.class, bundle);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // On first visibility, posts a message that refreshHandler handles after 200 ms, which
        // posts autoRefresh a further 150 ms later, so the refresh starts about 350 ms after the
        // page is shown.
        if (isVisibleToUser && !hintSent) {
            refreshHandler.sendEmptyMessageDelayed(0, 200);
            hintSent = true;
        }
    }

    /**
     * Scrolls the list back to its first row; only the back_top id acts.
     */
    ClickDebounceListener backTopClickListener = new ClickDebounceListener() {

        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.back_top:
                    listView.setSelection(0);
                    break;
                default:
                    break;
            }
        }
    };

    private void refreshData() {
        if (loading == false) {
            // Load-more is switched off for the duration of a refresh.
            listView.setLoadMoreEnabled(false);
            loading = true;
            refreshing = true;
            // Start "0" asks for the first entries.
            requestSchedule(app.getToken(), app.getLongitude(), app.getLatitude(), type, "0");
        }
    }

    // Starts the pull-to-refresh shortly after the page first becomes visible
    Handler refreshHandler = new Handler() {

        // The message contents are ignored; each message leads to one delayed autoRefresh.
        @Override
        public void handleMessage(Message msg) {
            ptrFrame.postDelayed(new Runnable() {

                @Override
                public void run() {
                    ptrFrame.autoRefresh(true);
                }

            }, 150);
        }

    };

    @Override
    public void onLoadMore() {
        if (loading == false) {
            refreshing = false;
            loading = true;
            // The offset is the number of entries already held: with 20 loaded, start is "20".
            requestSchedule(app.getToken(), app.getLongitude(), app.getLatitude(), type, classifyList.size() + "");
        }
    }

    /**
     * Builds the parameter map, signs it with RequestSigner into a plain-text body and posts it;
     * the request is tagged with this fragment so onDestroyView can cancel it.
     */
    private void requestSchedule(String token, String longitude, String latitude, String type, String start) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        params.put("type", type);
        params.put("start", start);

        OkHttpUtils.postString().url("https://api.appoint-service.example/v1/user/schedule/")
                .tag(this)
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(getActivity(), params))
                .build()
                .execute(new FastCallback<ProtocolShopActivityList>(new GsonSerializer()) {

                    // Runs for each successful reply; a null reply, a code other than "0" or an
                    // exception leave the list unchanged, but the header is still closed and
                    // loading cleared so later requests can start.
                    public void handleResponse(ProtocolShopActivityList response, int id) {
                        dismissLoading();
                        if (response != null) {
                            try {

                                if (response.getCode().equals("0")) {
                                    if (refreshing) {
                                        // Clearing only after a good reply keeps the old entries
                                        // shown if the refresh returns an error code.
                                        classifyList.clear();
                                    }

                                    classifyList.addAll(response.getData().getList());
                                    adapter.notifyDataSetChanged();

                                    // Updates the empty-state views and the list's load-more state
                                    // from the new contents and hasNextPage.
                                    ListEmptyHelper.updateListState(classifyList, emptyImage, emptyLayout, listView, response.getData().getHasNextPage(), getResources().getDrawable(R.mipmap.un_data));

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        ptrFrame.refreshComplete();

                        loading = false;
                    }

                    @Override
                    public void onResponse(ProtocolShopActivityList response, int id) {

                        handleResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        loading = false;
                        ptrFrame.refreshComplete();
                        // With entries already shown, the list marks its load-more as failed; the
                        // no-network image call below handles the empty case.
                        if(classifyList.size() > 0){
                            listView.loadMoreFailed();
                        }
                        ListEmptyHelper.showNoNetworkImage(getActivity(), classifyList, emptyImage, emptyLayout);
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), getActivity());
                    }
                });

    }

    @Override
    public View getScrollableView() {
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any request still in flight for this fragment, as tagged in requestSchedule,
        // when its view goes away.
        OkHttpUtils.getInstance().cancelTag(this);
    }

    @Override
    public void onDestroy() {
        // Clearing the flag lets this instance schedule the automatic refresh again if it is shown
        // anew.
        hintSent = false;
        super.onDestroy();
    }

    @Override
    public void onScroll(int scrollheight, int scrollheight2) {
        // Show the back-to-top button once scrolled past two screen heights
        if (scrollheight2 >= screenHeight * 2) {
            // Uses the second offset argument; with a 1920-pixel screen the button appears from
            // 3840 pixels of scroll.
            backTopHelper.show(getActivity(), backTopButton);
            backTopButton.setVisibility(View.VISIBLE);

        } else {
            backTopButton.setVisibility(View.GONE);
            backTopHelper.hide(getActivity(), backTopButton);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload after a fresh login and clear the login flag
        if(this.isVisible() && LoginPrefs.getString(getActivity(), "Login", "").equals("1")) {

            // Only an empty list is reloaded, from start "0"; the flag is removed either way, so
            // this runs once per login.
            if (classifyList.size() <= 0) {
                requestSchedule(app.getToken(), app.getLongitude(), app.getLatitude(), type, "0");

            }

            LoginPrefs.remove(getActivity(), "Login");

        }
    }

}
