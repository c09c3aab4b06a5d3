/*
 * Shows a pull-to-refresh, paged list of win orders fetched by a signed POST request with the
 * fixed type "2". Pull-down, the adapter's refresh callback, first visibility and refreshList all
 * go through refreshData, which asks for offset 0 and replaces the list on success; reaching the
 * list end goes through onLoadMore, which asks from the current item count and appends. The
 * loading flag stops either path from starting a second request while one is pending, and
 * refreshing tells the shared callback whether to clear or append. The inflated view is built once
 * and reused, and requests tagged with the fragment are cancelled when its view is destroyed.
 */
package com.cynodor.view.winorder;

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
import com.cynodor.adapter.WinOrderAdapter;
import com.cynodor.bean.ProtocolWinOrder;
import com.cynodor.cube.CustomPtrHeader;
import com.cynodor.cube.PtrClassicFrameLayout;
import com.cynodor.cube.PtrHandler;
import com.cynodor.cube.PtrFrameLayout;
import com.cynodor.network.AnimationHelper;
import com.cynodor.network.DensityUtils;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.ListEmptyHelper;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.request.RequestSigner;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.BaseFragment;
import com.cynodor.view.DDApplication;
import com.cynodor.view.activity.WinOrderDetailActivity;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.LoadMoreListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * 中奖订单列表：未开始
 */
public class WinOrderUnstartFragment extends BaseFragment implements WinOrderAdapter.OnRefreshListener, LoadMoreListView.ScrollListener, LoadMoreListView.OnLoadMoreListener {
    /**
     * Built only on the first onCreateView; later calls return the same view after detaching it
     * from any previous parent.
     */
    private View contentView;
    private DDApplication app;
    private PtrClassicFrameLayout ptrFrame;
    private LoadMoreListView listView;
    private ImageView emptyImage;
    private LinearLayout emptyLayout;
    /**
     * Backing list shared by reference with the adapter, so every add, clear or remove here must
     * be followed by notifyDataSetChanged.
     */
    private List<ProtocolWinOrder.Data.WinOrder> winOrders = new ArrayList<>();
    /**
     * Set to true by refreshData and false by onLoadMore just before a request; the response
     * callback reads it to choose between replacing and appending.
     */
    private boolean refreshing;
    /**
     * True while a request started by refreshData or onLoadMore is pending; both the success and
     * error callbacks reset it.
     */
    private boolean loading;
    private WinOrderAdapter adapter;
    private Button backTopButton;
    /**
     * Screen height in pixels, used as the unit for the back-to-top threshold in onScroll.
     */
    private int screenHeight;
    private AnimationHelper scrollHelper;
    private String type = "2";//指定type类型
    /**
     * Makes the first-visibility auto-load run once per fragment instance; cleared in onDestroy.
     */
    private boolean hasShown = false;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (getActivity() != null && contentView == null) {
            app = (DDApplication) getActivity().getApplicationContext();
            contentView = layoutInflater.inflate(R.layout.appoint_fragment_unstart, null);
            WindowManager wm = getActivity().getWindowManager();
            Display display = wm.getDefaultDisplay();
            this.screenHeight = display.getHeight();
            this.scrollHelper = new AnimationHelper();
            initViews();
            setupListView();
        }
        // A view can have only one parent, and the cached view may still be attached to the
        // container of a destroyed view, so it is detached before being returned again.
        ViewGroup vg = (ViewGroup) contentView.getParent();
        if (vg != null) {
            vg.removeView(contentView);
        }
        return contentView;
    }

    private void setupListView() {
        // The third argument matches this fragment's type, and the same number is used as the
        // request code when opening the detail screen.
        adapter = new WinOrderAdapter(getActivity(), winOrders, 2);
        // Lets the adapter ask for a reload; the request goes through onRefresh and refreshData,
        // so it is skipped while another request is pending.
        adapter.setOnRefreshListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    //改变颜色
                    TextView item_listview_the_name = (TextView) view.findViewById(R.id.item_listview_the_name);
                    // Greys the tapped row's name at once and flags the order as selected in the
                    // data, so the redraw after notifyDataSetChanged does not depend on the row
                    // view alone.
                    item_listview_the_name.setTextColor(getResources().getColor(R.color._999999));
                    winOrders.get(position).setSeleted(true);
                    adapter.notifyDataSetChanged();
                    // The detail screen receives both the order id and the list position, so a
                    // later result can be mapped back to a row, for example through removeItem.
                    Bundle bundle = new Bundle();
                    bundle.putString("order_id", winOrders.get(position).getId());
                    bundle.putInt("order_position", position);
                    BaseActivity.showActivityForResult(getActivity(), WinOrderDetailActivity.class, bundle, 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initViews() {
        listView = (LoadMoreListView) contentView.findViewById(R.id.winners_layout_load_more_list_view);
        ptrFrame = (PtrClassicFrameLayout) contentView.findViewById(R.id.winners_layout_header_web_view_frame);
        listView.setScrolltopListener(this);
        listView.setOnLoadMoreListener(this);
        // header
        final CustomPtrHeader header = new CustomPtrHeader(getActivity());
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, DensityUtils.dp2px(getActivity(), 15), 0, DensityUtils.dp2px(getActivity(), 10));
        header.setPtrFrameLayout(ptrFrame);
        // Horizontal drags do not start a pull, the refresh indicator stays at least 500 ms, and
        // the header takes 500 ms to close.
        ptrFrame.disableWhenHorizontalMove(true);
        ptrFrame.setLoadingMinTime(500);
        ptrFrame.setDurationToCloseHeader(500);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is accepted only when the list is scrolled to its top.
                return PtrHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // If a request is already pending, refreshData does nothing and the header stays
                // open until that request's callback calls refreshComplete.
                refreshData();
            }

        });
        // backTopButton
        backTopButton = (Button) contentView.findViewById(R.id.back_top);
        backTopButton.setOnClickListener(backTopListener);
        // 无记录
        emptyImage = (ImageView) contentView.findViewById(R.id.image_view);
        emptyLayout = (LinearLayout) contentView.findViewById(R.id.background_layout);
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    private void refreshData() {
        if (!loading) {
            // Clears the list's end-of-data state so paging can resume once the first page is
            // reloaded.
            listView.setNoMoreData(false);
            loading = true;
            refreshing = true;
            requestWinOrders(app.getToken(), "", type, "0");
        }
    }

    @Override
    public void onLoadMore() {
        if (!loading) {
            refreshing = false;
            loading = true;
            // The offset is the number of rows already held: with 20 rows loaded, start is "20".
            // Rows dropped through removeItem lower this offset.
            requestWinOrders(app.getToken(), "", type, winOrders.size() + "");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the first time the page becomes visible, a message is queued for 200 ms later; the
        // handler then shows the loading dialog and refreshes.
        if (isVisibleToUser && !hasShown) {
            handler.sendEmptyMessageDelayed(0, 200);
            hasShown = true;
        }
    }

    /**
     * Puts token, category, type and start into a map, signs it with RequestSigner and posts the
     * result as plain text; the reply is parsed with Gson into ProtocolWinOrder. Every call in
     * this fragment passes an empty category.
     */
    private void requestWinOrders(String token, String category, String type, String start) {
        Map<String, Object> map = new HashMap<>();
        map.put("token", token);
        map.put("category", category);
        map.put("type", type);
        map.put("start", start);
        // The tag ties the request to this fragment so cancelTag in onDestroyView can find it.
        OkHttpUtils.postString().url("https://api.app.example/v1/user/win/").tag(this)
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(getActivity(), map)).build()
                .execute(new FastCallback<ProtocolWinOrder>(new GsonSerializer()) {

                    @Override
                    public void onResponse(ProtocolWinOrder winOrder, int id) {
                        dismissLoading();
                        // Only code "0" changes the list; any other code or a null reply leaves
                        // the rows untouched but still closes the header below.
                        if (winOrder != null && winOrder.getCode().equals("0")) {
                            try {
                                // A refresh replaces the rows; a load-more appends the next page
                                // after them.
                                if (refreshing)
                                    winOrders.clear();
                                winOrders.addAll(winOrder.getData().getList());
                                // The helper shows or hides the empty placeholder and uses
                                // hasNextPage to tell the list whether more pages exist.
                                ListEmptyHelper.updateListState(winOrders, emptyImage, emptyLayout, listView, winOrder.getData().getHasNextPage(), getResources().getDrawable(R.mipmap.un_recored));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // These run for every response, so the header closes and loading is
                        // cleared even when the code is not "0".
                        adapter.notifyDataSetChanged();
                        ptrFrame.refreshComplete();
                        loading = false;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        loading = false;
                        ptrFrame.refreshComplete();
                        // With rows already shown, the failure is reported as a failed load-more;
                        // with no rows, the no-network image is the only feedback.
                        if (winOrders.size() > 0)
                            listView.loadMoreFailed();
                        ListEmptyHelper.showNoNetworkImage(getActivity(), winOrders, emptyImage, emptyLayout);
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), getActivity());
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels requests still tagged with this fragment once its view is gone.
        OkHttpUtils.getInstance().cancelTag(this);
    }

    @Override
    public void onDestroy() {
        // Lets the first-visibility auto-load run again if this instance is shown afterwards.
        hasShown = false;
        super.onDestroy();
    }

    @Override
    public void onScroll(int scrollHeight, int scrollOffset) {
        // The button appears after scrolling two screens: on a 1920 px screen, once the offset
        // reaches 3840.
        if (scrollOffset >= screenHeight * 2) {
            scrollHelper.show(getActivity(), backTopButton);
            backTopButton.setVisibility(View.VISIBLE);
        } else {
            backTopButton.setVisibility(View.GONE);
            scrollHelper.hide(getActivity(), backTopButton);
        }
    }

    /**
     * 返回顶部点击事件
     */
    ClickDebounceListener backTopListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.back_top:
                    // Jumps the list straight back to its first row.
                    listView.setSelection(0);
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // A "Login" preference equal to "1" loads the first page if the list is still empty; the
        // key is then removed so the check runs only once per login.
        if (isVisible()) {
            if (LoginPrefs.getString(getActivity(), "Login", "").equals("1")) {
                if (winOrders.size() <= 0)
                    requestWinOrders(app.getToken(), "", type, "0"); //请求中奖列表
                LoginPrefs.remove(getActivity(), "Login");
            }
        }
    }

    public void removeItem(int position) {
        // Guards only against an empty list; position must still be a valid index.
        if (winOrders.size() > 0) {
            winOrders.remove(position);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Every message shows the loading dialog and then refreshes; the only sender is
     * setUserVisibleHint.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showLoading();
            refreshData();
        }
    };

    /**
     * Does nothing before the view exists. Otherwise, 150 ms later, autoRefresh opens the header,
     * which calls onRefreshBegin and so refreshData.
     */
    public void refreshList() {
        if (ptrFrame != null) {
            ptrFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ptrFrame.autoRefresh(true);
                }
            }, 150);
        }
    }
}
