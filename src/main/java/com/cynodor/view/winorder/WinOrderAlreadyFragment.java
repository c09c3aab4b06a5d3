/*
 * Shows the user's win orders of one kind in a list with pull-to-refresh and load-more paging,
 * fetched by a signed POST whose "type" field carries the category field "0". The first fetch
 * starts 200 ms after the fragment first becomes visible. Pulling down, refreshList and that first
 * fetch all go through loadFirstPage, while reaching the list end goes through onLoadMore. Both
 * share the loading and refreshing flags and the winOrders list the adapter reads;
 * requestWinOrders replaces or extends that list, then notifies the adapter. Tapping a row greys
 * it, marks it selected and opens the detail screen.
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
import com.cynodor.cube.PtrFrameLayout;
import com.cynodor.cube.PtrHandler;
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
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

public class WinOrderAlreadyFragment extends BaseFragment implements LoadMoreListView.ScrollListener, LoadMoreListView.OnLoadMoreListener {
    private View rootView;
    private DDApplication app;
    /**
     * loading is true while a request from loadFirstPage or onLoadMore is outstanding and blocks
     * starting another; refreshing tells the reply handler whether to replace the rows (true) or
     * append to them (false).
     */
    private boolean loading, refreshing;
    private PtrClassicFrameLayout ptrFrame;
    private LoadMoreListView listView;
    private WinOrderAdapter adapter;
    /**
     * Screen height in pixels, read once when the view is built; onScroll shows the back-to-top
     * button once the scroll value reaches twice this.
     */
    private int screenHeight;
    private AnimationHelper backTopAnimator;
    private Button backTopButton;
    private ImageView emptyImage;
    private LinearLayout emptyLayout;
    /**
     * The same list object is handed to the adapter, so each change here needs
     * notifyDataSetChanged before it shows on screen.
     */
    private ArrayList<ProtocolWinOrder.Data.WinOrder> winOrders = new ArrayList<>();
    /**
     * Sent as the request's "type" field; the request's own "category" field is sent as an empty
     * string.
     */
    private String category = "0";
    /**
     * Set on the first visible hint so the delayed first load is posted only once; onDestroy
     * clears it so a later visible hint can post it again.
     */
    private boolean hasLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only on the first call; later calls reuse the cached
        // rootView with its list, adapter and loaded rows.
        if (getActivity() != null && rootView == null) {
            app = (DDApplication) getActivity().getApplicationContext();
            rootView = inflater.inflate(R.layout.appoint_fragment_already_part, null);
            WindowManager windowManager = getActivity().getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            screenHeight = display.getHeight();
            backTopAnimator = new AnimationHelper();
            initViews();
            initList();
        }
        // 缓存的rootView需要判断是否已经被加过parent， 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initList() {
        // The adapter wraps winOrders itself rather than a copy of it, and is given 0 as its third
        // argument.
        adapter = new WinOrderAdapter(getActivity(), winOrders, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any exception while handling the tap, such as a row view lacking that TextView,
                // is caught and printed instead of crashing.
                try {
                    TextView item_listview_the_name = (TextView) view.findViewById(R.id.item_listview_the_name);
                    item_listview_the_name.setTextColor(getResources().getColor(R.color._999999));
                    // The selected flag is stored on the item, then the adapter redraws the list
                    // from the items.
                    winOrders.get(position).setSeleted(true);
                    adapter.notifyDataSetChanged();
                    Bundle bundle = new Bundle();
                    // The detail screen receives the order id and the row index under
                    // order_position; 0 is passed as the last argument of showActivityForResult.
                    bundle.putString("order_id", winOrders.get(position).getId());
                    bundle.putInt("order_position", position);
                    BaseActivity.showActivityForResult(getActivity(), WinOrderDetailActivity.class, bundle, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initViews() {
        listView = (LoadMoreListView) rootView.findViewById(R.id.winners_layout_load_more_list_view);
        ptrFrame = (PtrClassicFrameLayout) rootView.findViewById(R.id.winners_layout_header_web_view_frame);
        listView.setScrolltopListener(this);
        listView.setOnLoadMoreListener(this);
        CustomPtrHeader header = new CustomPtrHeader(getActivity());
        PtrFrameLayout.LayoutParams lp = new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT);
        header.setLayoutParams(lp);
        // The header gets 15 dp of padding above and 10 dp below, converted to pixels for the
        // screen density.
        header.setPadding(0, DensityUtils.dp2px(getActivity(), 15), 0, DensityUtils.dp2px(getActivity(), 10));
        header.setPtrFrameLayout(ptrFrame);
        // The header stays shown during a refresh, each refresh lasts at least 500 ms, and the
        // header closes over 500 ms.
        ptrFrame.setKeepHeaderWhenRefresh(true);
        ptrFrame.setLoadingMinTime(500);
        ptrFrame.setDurationToCloseHeader(500);
        ptrFrame.setHeaderView(header);
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // listView is passed in place of the content argument, so the pull check is made
                // against the list itself.
                return PtrHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // If a request is already in flight, loadFirstPage sends nothing new and that
                // request's callback ends the refresh.
                loadFirstPage();
            }
        });
        backTopButton = (Button) rootView.findViewById(R.id.back_top);
        backTopButton.setOnClickListener(backTopClickListener);

        emptyImage = (ImageView) rootView.findViewById(R.id.image_view);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.background_layout);
    }

    private void loadFirstPage() {
        // The loading flag stops requests from overlapping, which also keeps refreshing tied to
        // the single request in flight. setNoMoreData(false) reopens paging that an earlier last page
        // closed.
        if (!loading) {
            listView.setNoMoreData(false);
            loading = true;
            refreshing = true;
            // Start offset "0" asks for the first page.
            requestWinOrders(app.getToken(), "", category, "0");
        }
    }

    @Override
    public void onLoadMore() {
        if (!loading) {
            refreshing = false;
            loading = true;
            // The offset is the count of rows already held: with 20 rows loaded the request goes
            // out with start "20", and because refreshing is false the reply is appended.
            requestWinOrders(app.getToken(), "", category, winOrders.size() + "");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the first visible hint posts the load; after the 200 ms delay, handler shows the
        // loading indicator and calls loadFirstPage.
        if (isVisibleToUser && !hasLoaded) {
            handler.sendEmptyMessageDelayed(0, 200);
            hasLoaded = true;
        }
    }

    ClickDebounceListener backTopClickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.back_top:
                    // Jumps straight to the first row of the list.
                    listView.setSelection(0);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Every message, whatever its what value, shows the loading indicator and loads the first
     * page.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showLoading();
            loadFirstPage();
        }
    };


    /**
     * 中奖历史
     */
    private void requestWinOrders(String token, String category, String type, String start) {
        // The four fields are signed together by RequestSigner and sent as the plain-text body;
        // tag(this) lets onDestroyView cancel the call.
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("category", category);
        params.put("type", type);
        params.put("start", start);
        String url = "https://api.lottery.example/v1/user/win/";
        OkHttpUtils.postString().url(url).tag(this).mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(getActivity(), params))
                .build().execute(new FastCallback(new GsonSerializer()) {
            @Override
            public void onResponse(Object data, int id) {
                handleWinOrders((ProtocolWinOrder) data, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                dismissLoading();
                // Clearing loading lets the next pull or scroll retry. loadMoreFailed is called
                // only when rows already exist.
                loading = false;
                ptrFrame.refreshComplete();
                if (winOrders.size() > 0) {
                    listView.loadMoreFailed();
                }
                ListEmptyHelper.showNoNetworkImage(getActivity(), winOrders, emptyImage, emptyLayout);
                NetworkErrorHandler.showNetworkError(id, e.getMessage(), getActivity());
            }

            public void handleWinOrders(ProtocolWinOrder response, int id) {
                // The loading indicator is dismissed first, whatever the reply holds.
                dismissLoading();

                // Only code "0" changes the rows; a null reply or any other code leaves them as
                // they were, though the adapter is still notified, the refresh ended and loading
                // cleared below.
                if (response != null && response.getCode().equals("0")) {
                    try {
                        // A refresh replaces the rows, while a load-more reply is appended after
                        // them.
                        if (refreshing) {
                            winOrders.clear();
                        }
                        winOrders.addAll(response.getData().getList());
                        // The reply's hasNextPage value is handed to ListEmptyHelper together with
                        // the list, the empty-state views and the empty image.
                        ListEmptyHelper.updateListState(winOrders, emptyImage, emptyLayout, listView, response.getData().getHasNextPage(), getResources()
                                .getDrawable(R.mipmap.un_recored));
                    } catch (Exception e) {
                        // An exception here, such as a reply without data, is printed, and the
                        // list keeps whatever was added before it was thrown.
                        e.printStackTrace();
                    }
                }
                adapter.notifyDataSetChanged();
                ptrFrame.refreshComplete();
                // loading is cleared last, so no new request can start until this reply has been
                // applied.
                loading = false;
            }

        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels requests sent with this fragment as their tag, since the views their callbacks
        // update are going away.
        OkHttpUtils.getInstance().cancelTag(this);
    }

    @Override
    public void onDestroy() {
        hasLoaded = false;
        super.onDestroy();
    }

    @Override
    public void onScroll(int scrollheight, int scrollheight2) {
        // For example, on a 1920-pixel-high screen the button shows once the second value reaches
        // 3840 and hides below that; one branch runs on every scroll callback.
        if (scrollheight2 >= screenHeight * 2) {
            backTopAnimator.show(getActivity(), backTopButton);
            backTopButton.setVisibility(View.VISIBLE);
        } else {
            backTopButton.setVisibility(View.GONE);
            backTopAnimator.hide(getActivity(), backTopButton);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Acts only while the fragment is visible and the "Login" preference holds "1"; removing
        // the preference afterwards makes this run once per time it is set.
        if (isVisible() && LoginPrefs.getString(getActivity(), "Login", "").equals("1")) {
            // Fetches from offset 0 only when no rows are held; this call sets neither loading nor
            // refreshing.
            if (winOrders.size() <= 0) {
                // 代表登录获取数据
                requestWinOrders(app.getToken(), "", category, "0");
            }
            LoginPrefs.remove(getActivity(), "Login");
        }
    }

    public void removeItem(int position) {
        // position must be a valid index into the list; the size check only skips the call when
        // the list is empty.
        if (winOrders.size() > 0) {
            winOrders.remove(position);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing before the view is built, while ptrFrame is still null; otherwise it asks the
     * frame to refresh after 150 ms, and the refresh reaches loadFirstPage through the handler set
     * in initViews.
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
