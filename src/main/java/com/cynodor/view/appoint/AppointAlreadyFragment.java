/*
 * Lists schedule entries requested with type "3" in a pull-to-refresh view that grows page by
 * page, and opens the detail screen for a tapped row. Becoming visible for the first time queues a
 * delayed message whose handler starts the frame's refresh; onRefreshBegin then calls refreshData,
 * and reaching the bottom calls onLoadMore. Both use requestSchedule, with loading blocking
 * overlapping calls and refreshing choosing between replacing and appending items, the list the
 * adapter reads directly. A back-to-top button follows the scroll position, and a one-time login
 * flag in onResume can fetch the first page into an empty list.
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

public class AppointAlreadyFragment extends BaseFragment implements ScrollableView, LoadMoreListView.ScrollListener, LoadMoreListView.OnLoadMoreListener {

    private View rootView;
    private DDApplication application;
    private LoadMoreListView listView;
    /**
     * Set while a request started by refreshData or onLoadMore is pending, so neither starts
     * another; both the success and error callbacks reset it.
     */
    private boolean loading;
    /**
     * Read when a successful response arrives: true means the rows replace items, false means they
     * are appended to it.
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
     * Shared with the adapter as the same object, so every change here must be followed by
     * notifyDataSetChanged for the list to redraw.
     */
    private ArrayList<ProtocolClassifyFilter.Data.Classify> items = new ArrayList<ProtocolClassifyFilter.Data.Classify>();
    /**
     * Ensures the automatic refresh is queued only once; it becomes true when the message is sent,
     * whether or not the request later succeeds.
     */
    private boolean hasLoadedOnce = false;
    /**
     * Value passed as type with every request from this fragment.
     */
    private String type = "3";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and setup run only on the first call; later calls reuse the cached view along
        // with its adapter and loaded rows.
        if (getActivity() != null && rootView == null) {
            application = (DDApplication) getActivity().getApplicationContext();
            rootView = inflater.inflate(R.layout.appoint_fragment_already_part, null);
            WindowManager wm = getActivity().getWindowManager();
            Display display = wm.getDefaultDisplay();
            //noinspection deprecation
            screenHeight = display.getHeight();
            backTopHelper = new AnimationHelper();
            initViews();
        }
        // A view cannot be added while it still has a parent, so the cached view is removed from
        // its previous container first.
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
        // A refresh may be pulled only when the list is scrolled to its top, and starting one
        // calls refreshData.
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
        adapter = new ClassifyServiceAdapter(getActivity(), items, false);
        listView.setAdapter(adapter);
        listView.setScrolltopListener(this);
        listView.setOnLoadMoreListener(this);
        // A tap grays the row's description, flags the item as selected so the adapter draws it
        // that way after the notify, and opens the detail screen with the item's id under
        // "activity_id"; any exception is printed and the tap has no further effect.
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
        // Queued 200 ms ahead, and the handler adds 150 ms more, so the first automatic refresh
        // begins about 350 ms after the fragment is first shown.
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
            // Triggers the frame's refresh from code rather than from a pull gesture.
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
            // Load-more is turned off during a refresh so that a page request cannot start and
            // append rows to a list that the refresh will clear; start "0" requests the first
            // page.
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
            // Paging is by offset: with 15 rows already held, start is "15".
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
        // The parameter map is signed into a single string sent as the text body; tagging with
        // this fragment lets onDestroyView cancel the call.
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
                                // Only code "0" changes items; a null body or any other code skips
                                // straight to completing the refresh and clearing loading.
                                if (protocol.getCode().equals("0")) {
                                    if (refreshing) {
                                        items.clear();
                                    }
                                    items.addAll(protocol.getData().getList());
                                    adapter.notifyDataSetChanged();
                                     // The helper receives the merged rows and the server's
                                     // next-page flag and switches between the list and the
                                     // empty-state image.
                                     ListEmptyHelper.updateListState(items, emptyImage, emptyLayout, listView, protocol.getData().getHasNextPage(),getResources().getDrawable(R.mipmap.un_data));
                                }
                            } catch (Exception e) {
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
                        // A list that already has rows reports the failure through its load-more
                        // state; an empty list is handled by the no-network image helper below.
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
        // Cancels the requests tagged with this fragment, so their callbacks cannot update views
        // that no longer exist.
        OkHttpUtils.getInstance().cancelTag(this);
    }

    @Override
    public void onDestroy() {
        // Cleared so the first-visibility refresh happens again if this instance is displayed
        // after being destroyed.
        hasLoadedOnce = false;
        super.onDestroy();
    }

    @Override
    public void onScroll(int oldy, int newy) {
        int y = newy;
        // The button shows when the reported offset reaches two screen heights; with a 2400-pixel
        // screen that is 4800, and below it the button is hidden.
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
        if (isVisible()) {
            // The "Login" flag equal to "1" is consumed here by removing it, so it acts on only
            // one resume; the first page is fetched only when items is still empty.
            if (LoginPrefs.getString(getActivity(), "Login", "").equals("1")) {
                if (items.size() <= 0) {
                    requestSchedule(application.getToken(), application.getLongitude(), application.getLatitude(), type, "0");
                }
                LoginPrefs.remove(getActivity(), "Login");
            }
        }

    }
}
