/*
 * Shows a pull-to-refresh, paged list of entries requested with list type "2", and opens a details
 * screen when an entry is tapped. A user pull, or the first time the fragment becomes visible,
 * goes through onRefresh, which asks for items from start 0 and replaces the list on success.
 * Reaching the end of the list goes through onLoadMore, which asks from the current item count and
 * appends. Both use one response handler, guarded by the loading flag and steered by the
 * refreshing flag. Requests carry the fragment as their tag so onDestroyView can cancel them.
 */
package com.cynodor.view.ready.announced;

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
import com.cynodor.adapter.ClassifyAdapter2;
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

/**
 * Supplies its list to an enclosing scrollable layout and listens to the list's scroll and
 * load-more events.
 */
public class ReadyListFragment extends BaseFragment implements ScrollableView,LoadMoreListView.ScrollListener,LoadMoreListView.OnLoadMoreListener {

    private View rootView;
    private DDApplication application;
    private LoadMoreListView listView;
    /**
     * True from the start of a request in onRefresh or onLoadMore until its response or error;
     * those two methods skip while it is set.
     */
    private boolean loading;
    /**
     * Set by onRefresh, cleared by onLoadMore, and read on success to choose between replacing and
     * appending.
     */
    private boolean refreshing;
    private PtrClassicFrameLayout ptrFrame;
    private int screenHeight;
    private AnimationHelper backTopAnimator;
    private Button backTopButton;
    private LinearLayout emptyLayout;
    private ImageView emptyImage;
    private ClassifyAdapter2 adapter;
    private int scrollOffset = 0;
    /**
     * Rows shown by the adapter; its size is the start offset for load-more.
     */
    private ArrayList<ProtocolClassifyFilter.Data.Classify> classifyList = new ArrayList();
    /**
     * Limits the first-visibility auto refresh in setUserVisibleHint to one scheduling per
     * instance.
     */
    private boolean hasLoaded = false;
    /**
     * Sent as the "type" parameter of every page request.
     */
    private String listType = "2";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup contain21er, Bundle savedInstanceState) {

        // rootView is kept when the view is destroyed, so setup runs only on the first call and
        // the same view with its rows is returned later.
        if (getActivity() != null && rootView == null) {
            application = (DDApplication) getActivity().getApplicationContext();

            rootView = inflater.inflate(R.layout.fragment_ready_announced, null);
            WindowManager windowManager = getActivity().getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            // Used by onScroll, which shows the back-to-top button after scrolling twice
            // this height.
            screenHeight = display.getHeight();
            backTopAnimator = new AnimationHelper();

            initViews();
        }

        // The cached view is detached from its previous parent before it is reused
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    private void initViews() {

        ptrFrame = (PtrClassicFrameLayout) rootView.findViewById(R.id.winners_layout_header_web_view_frame);
        CustomPtrHeader header = new CustomPtrHeader(getActivity());
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        // 15 dp of padding above the header and 10 dp below, converted to pixels.
        header.setPadding(0, DensityUtils.dp2px(getActivity(), 15), 0, DensityUtils.dp2px(getActivity(),  10));
        header.setPtrFrameLayout(ptrFrame);

        // Keeps the header visible during loading, at least 500 ms, and closes it over 500 ms.
        ptrFrame.setKeepHeaderWhenRefresh(true);
        ptrFrame.setLoadingMinTime(500);
        ptrFrame.setDurationToCloseHeader(500);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Uses listView rather than the content argument, so the list's scroll position
                // decides whether a pull can begin.
                return PtrHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Reached both by user pulls and by autoRefresh from handler.
                onRefresh();
            }
        });

        emptyImage = (ImageView) rootView.findViewById(R.id.image_view);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.background_layout);

        backTopButton = (Button) rootView.findViewById(R.id.back_top);
        backTopButton.setOnClickListener(backTopListener);
        listView = (LoadMoreListView) rootView.findViewById(R.id.winners_layout_load_more_list_view);
        listView.setScrolltopListener(this);
        // classifyList is handed to the adapter; each change to the list is followed by
        // notifyDataSetChanged.
        adapter = new ClassifyAdapter2(this.getActivity(),classifyList,false);
        listView.setAdapter(adapter);
        listView.setOnLoadMoreListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Exceptions, such as a position outside classifyList, are printed and end the tap
                // handling.
                try {

                    // Greys the tapped row's description right away and sets the item's selected
                    // flag before the redraw.
                    TextView goods_description = (TextView) view.findViewById(R.id.goods_description);
                    goods_description.setTextColor(getResources().getColor(R.color._999999));
                    classifyList.get(position).setSeleted(true);
                    adapter.notifyDataSetChanged();

                    Bundle data = new Bundle();
                    // The item's id is passed to the details screen under "activity_id".
                    data.putString("activity_id",classifyList.get(position).getId());
                    launchActivity(getActivity(), DetailsFragmentActivity.class, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs once per instance; the 200 ms delay plus the 150 ms post put the refresh about 350
        // ms after the first visible hint.
        if (isVisibleToUser && !hasLoaded) {
            handler.sendEmptyMessageDelayed(0, 200);
            hasLoaded = true;
        }
    }

    /**
     * Every message posts an animated autoRefresh, which calls onRefreshBegin and thus onRefresh.
     */
    Handler handler = new Handler() {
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

    private void onRefresh() {
        if (!loading) {
            // Lets load-more run again after a full reload by clearing the end-of-data state.
            listView.setNoMoreData(false);
            loading = true;
            refreshing = true;
            requestList(application.getToken(), application.getLongitude(), application.getLatitude(), listType,"0");
        }
    }

    @Override
    public void onLoadMore() {
        if (!loading) {
            refreshing = false;
            loading = true;
            // Start equals the count already held; with 40 rows the request sends start "40".
            requestList(application.getToken(), application.getLongitude(), application.getLatitude(), listType,""+classifyList.size());
        }
    }

    private void requestList(String token,String longitude, String latitude,String type,String start) {

        // RequestSigner.sign turns these five values into the text body of the request.
        Map<String, Object> params = new HashMap();
        params.put("token", token);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        params.put("type", type);
        params.put("start", start);

        // Plain-text POST tagged with this fragment; FastCallback with GsonSerializer builds the
        // object passed to onResponse.
        OkHttpUtils
                .postString()
                .url("https://api.app.example/v1/user/part/")
                .tag(ReadyListFragment.this)
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(getActivity(), params))
                .build()
                .execute(new FastCallback(new GsonSerializer()) {
                    @Override
                    public void onResponse(Object o, int i) {
                        handleResponse((ProtocolShopActivityList) o, i);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Frees loading for a retry; loadMoreFailed runs only when rows are
                        // already shown.
                        dismissLoading();
                        loading = false;
                        ptrFrame.refreshComplete();
                        if (classifyList.size() > 0) {
                            listView.loadMoreFailed();
                        }
                        // Takes the list and the empty-state views, then an error message for this
                        // id is shown.
                        ListEmptyHelper.showNoNetworkImage(getActivity(), classifyList, emptyImage, emptyLayout);
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), getActivity());
                    }

                    public void handleResponse(final ProtocolShopActivityList response, int id) {
                        dismissLoading();
                        // Only a non-null response with code "0" reaches the try block; any other
                        // response leaves the rows unchanged.
                        if (response != null && response.getCode().equals("0")) {
                            try {
                                // Refresh clears the rows first; load-more appends to them.
                                if (refreshing) {
                                    classifyList.clear();
                                }
                                classifyList.addAll(response.getData().getList());
                                adapter.notifyDataSetChanged();
                                // Passes the list, empty views, list view, hasNextPage and un_data
                                // as the empty picture.
                                ListEmptyHelper.updateListState(classifyList, emptyImage, emptyLayout, listView, response.getData().getHasNextPage(), getResources().getDrawable(R.mipmap.un_data));
                            } catch (Exception e) {
                                // A failure while applying the data is printed, and the header
                                // still closes below.
                                e.printStackTrace();
                            }
                        }

                        // Runs for every response, so the header closes and loading clears
                        // whatever the code was.
                        ptrFrame.refreshComplete();
                        loading = false;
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
        // Cancels the requests tagged with this fragment in requestList.
        OkHttpUtils.getInstance().cancelTag(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onScroll(int scrollheight, int scrollheight2) {
        // Reads only the second argument; with screenHeight 1280 the button shows from 2560 and
        // hides below it.
        if (scrollheight2 >= screenHeight * 2) {
            backTopAnimator.show(getActivity(), backTopButton);
            backTopButton.setVisibility(View.VISIBLE);
        } else {
            backTopButton.setVisibility(View.GONE);
            backTopAnimator.hide(getActivity(), backTopButton);
        }
    }

    /**
     * 返回顶部
     */
    ClickDebounceListener backTopListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.back_top:
                    // Jumps straight to the first row.
                    listView.setSelection(0);
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Acts only while shown: a stored "Login" of "1" requests the first page when no rows are
        // held, then removes the value so it acts once.
        if (this.isVisible()) {
            String login = LoginPrefs.getString(getActivity(), "Login","");
            if (login.equals("1")) {
                if(classifyList.size() <= 0) {
                    // Goes straight to requestList, leaving loading and refreshing as they were.
                    requestList(application.getToken(), application.getLongitude(), application.getLatitude(),listType,"0");
                }
                LoginPrefs.remove(getActivity(),"Login");
            }
        }
    }
}
