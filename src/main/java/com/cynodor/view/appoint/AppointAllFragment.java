/*
 * Shows a pull-to-refresh list of schedule entries that loads page by page from a signed POST
 * request with type "0", and opens a detail screen when a row is tapped. The first time the
 * fragment becomes visible, refreshHandler starts the frame's refresh, whose onRefreshBegin calls
 * refreshData. Reaching the bottom of the list calls onLoadMore. Both paths go through
 * requestSchedule, and the loading and refreshing flags decide whether a response replaces or
 * extends items, the list the adapter also reads. A back-to-top button appears after two screen
 * heights of scrolling, and a login flag checked in onResume can reload an empty list.
 */
package com.cynodor.view.appoint;

import android.content.res.Resources;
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

public class AppointAllFragment extends BaseFragment implements ScrollableView, LoadMoreListView.ScrollListener, LoadMoreListView.OnLoadMoreListener {

    private View rootView;
    private DDApplication application;
    private LoadMoreListView listView;
    /**
     * True while a refresh or load-more request is in flight; refreshData and onLoadMore do
     * nothing while it is set, and both response callbacks clear it.
     */
    private boolean loading;
    /**
     * Chooses how a successful response is applied: true clears items before the new page is
     * added, false appends the page after the rows already held.
     */
    private boolean refreshing;
    private PtrClassicFrameLayout ptrFrame;
    //for back to top
    private int screenHeight;
    private AnimationHelper backTopHelper;
    private Button backTopButton;
    private ClassifyServiceAdapter adapter;
    private ImageView emptyImage;
    private LinearLayout emptyLayout;
    private int pageOffset = 0;
    /**
     * The adapter is given this same list instance, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private ArrayList<ProtocolClassifyFilter.Data.Classify> items = new ArrayList<ProtocolClassifyFilter.Data.Classify>();
    /**
     * Limits the automatic refresh to the first time the fragment becomes visible; it is set as
     * soon as the delayed message is queued, not when data arrives.
     */
    private boolean hasLoadedOnce = false;
    /**
     * Sent as the type parameter of every request this fragment makes.
     */
    private String type = "0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and cached, so a fragment whose view is requested again keeps its
        // list, adapter and loaded items.
        if (getActivity() != null && rootView == null) {
            application = (DDApplication) getActivity().getApplicationContext();
            rootView = inflater.inflate(R.layout.appoint_fragment_all, null);
            WindowManager wm = getActivity().getWindowManager();
            Display display = wm.getDefaultDisplay();
            //noinspection deprecation
            screenHeight = display.getHeight();
            backTopHelper = new AnimationHelper();
            initViews();
        }
        // An Android view can have only one parent, so the cached view is detached from the
        // container it was last added to before it is returned again.
        ViewGroup mParent = (ViewGroup) rootView.getParent();
        if (mParent != null) {
            mParent.removeView(rootView);
        }
        return rootView;
    }

    private void initViews() {
        ptrFrame = (PtrClassicFrameLayout) rootView.findViewById(R.id.winners_layout_header_web_view_frame);
        // header
        final CustomPtrHeader header = new CustomPtrHeader(getActivity());
        PtrFrameLayout.LayoutParams lp = new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT);
        header.setLayoutParams(lp);
        header.setPadding(0, DensityUtils.dp2px(getActivity(), 15), 0, DensityUtils.dp2px(getActivity(), 10));
        header.setPtrFrameLayout(ptrFrame);
        ptrFrame.setKeepHeaderWhenRefresh(true);
        ptrFrame.setLoadingMinTime(500);
        ptrFrame.setDurationToCloseHeader(500);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        // A pull may start only when the list cannot scroll further up, and a refresh that begins
        // goes through refreshData.
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshData();
            }
        });
        emptyImage = (ImageView) rootView.findViewById(R.id.image_view);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.background_layout);
        backTopButton = (Button) rootView.findViewById(R.id.back_top);
        backTopButton.setOnClickListener(backTopListener);
        listView = (LoadMoreListView) rootView.findViewById(R.id.winners_layout_load_more_list_view);
        listView.setScrolltopListener(this);
        adapter = new ClassifyServiceAdapter(getActivity(), items, false);
        listView.setAdapter(adapter);
        listView.setOnLoadMoreListener(this);
        // Tapping a row grays its description text, marks the item as selected so the adapter
        // keeps that look on redraw, and opens the detail screen with the item's id; any
        // exception, such as a position outside items, is printed and the tap is dropped.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                try {
                    TextView goods_description = (TextView) view.findViewById(R.id.goods_description);
                    goods_description.setTextColor(getResources().getColor(R.color._999999));
                    items.get(position).setSeleted(true);
                    adapter.notifyDataSetChanged();
                    Bundle bundle = new Bundle();
                    bundle.putString("activity_id", items.get(position).getId());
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
        // The message is delayed 200 ms and its handler waits another 150 ms, so the automatic
        // refresh starts about 350 ms after the fragment first becomes visible.
        if (isVisibleToUser && !hasLoadedOnce) {
            refreshHandler.sendEmptyMessageDelayed(0, 200);
            hasLoadedOnce = true;
        }
    }

    ClickDebounceListener backTopListener = new ClickDebounceListener() {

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

    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Starts the frame's refresh from code instead of waiting for the user to pull the
            // header.
            ptrFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ptrFrame.autoRefresh(true);
                }
            }, 150);
        }
    };

    private void refreshData() {
        if (!loading) {
            // Load-more is switched off during a refresh so that a bottom scroll cannot start a
            // page request whose rows would be mixed into a list that is about to be cleared;
            // start "0" asks for the first page.
            listView.setLoadMoreEnabled(false);
            loading = true;
            refreshing = true;
            requestSchedule(application.getToken(), application.getLongitude(), application.getLatitude(), type, "0");
        }
    }

    @Override
    public void onLoadMore() {
        if (!loading) {
            refreshing = false;
            loading = true;
            // The offset is the number of rows already held, so with 20 rows loaded the request
            // asks for entries starting at 20.
            requestSchedule(application.getToken(), application.getLongitude(), application.getLatitude(), type, items.size() + "");
        }
    }

    private void requestSchedule(String token, String longitude, String latitude, String type, String start) {
        /** 通过Post方式提交参数 */
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("token", token);
        paramsMap.put("longitude", longitude);
        paramsMap.put("latitude", latitude);
        paramsMap.put("type", type);
        paramsMap.put("start", start);
        // The parameters are signed into one string that is posted as a plain-text body, and the
        // request is tagged with this fragment so that onDestroyView can cancel it.
        String paramsStr = RequestSigner.sign(getActivity(), paramsMap);
        OkHttpUtils.postString()
                .url("https://api.appoint.example/v1/user/schedule/")
                .tag(this)
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(paramsStr)
                .build()
                .execute(new FastCallback<ProtocolShopActivityList>(new GsonSerializer()) {
                    @Override
                    public void onResponse(ProtocolShopActivityList protocol, int id) {
                        dismissLoading();
                        if (protocol != null) {
                            try {
                                // Code "0" means success; any other code, or a null body, leaves
                                // items untouched but still reaches the lines below that end the
                                // refresh and clear loading.
                                if (protocol.getCode().equals("0")) {
                                    if (refreshing) {
                                        items.clear();
                                    }
                                    items.addAll(protocol.getData().getList());
                                    adapter.notifyDataSetChanged();
                                    // Given the merged list and the server's next-page flag, the
                                    // helper chooses between showing the list and showing the
                                    // empty-state image.
                                    ListEmptyHelper.updateListState(items, emptyImage, emptyLayout, listView, protocol.getData().getHasNextPage(),getResources().getDrawable(R.mipmap.un_data));
                                }
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        ptrFrame.refreshComplete();
                        loading = false;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        loading = false;
                        ptrFrame.refreshComplete();
                        // When rows are already shown, the failure goes to the list's load-more
                        // state; when items is empty, the helper below switches to the no-network
                        // image instead.
                        if (items.size() > 0) {
                            listView.loadMoreFailed();
                        }
                        ListEmptyHelper.showNoNetworkImage(getActivity(), items, emptyImage, emptyLayout);
                        //统一处理网络错误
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
        // Cancels the requests tagged with this fragment, so their callbacks do not reach views
        // that have been torn down.
        OkHttpUtils.getInstance().cancelTag(this);
    }

    @Override
    public void onDestroy() {
        // Reset so that the automatic first refresh runs again if this instance is shown after
        // being destroyed.
        hasLoadedOnce = false;
        super.onDestroy();
    }

    @Override
    public void onScroll(int oldy, int newy) {
        int y = newy;
        // The button shows once the reported offset reaches twice the screen height; on a
        // 1920-pixel display it appears at 3840 and hides again below that.
        if (y >= screenHeight * 2) {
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
        // A "Login" preference of "1" is read and then removed, so the check fires on only one
        // resume; the first page is requested only when nothing has been loaded yet.
        if (isVisible()) {
            if (LoginPrefs.getString(getActivity(), "Login", "").equals("1")) {
                if (items.size() <= 0) {
                    requestSchedule(application.getToken(), application.getLongitude(), application.getLatitude(), type, "0");
                }
                LoginPrefs.remove(getActivity(), "Login");
            }
        }

    }
}
