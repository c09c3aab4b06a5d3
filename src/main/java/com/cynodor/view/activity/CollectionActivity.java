/*
 * Shows the user's followed activities in a pull-to-refresh list that pages on scroll and offers a
 * swipe action to unfollow. A pull, or an automatic refresh, runs refresh(), which asks for the
 * list from offset 0 and replaces the rows. Load-more asks from the current row count and appends.
 * The isLoading flag keeps both paths to one list request at a time. Tapping a row opens the
 * details screen for a result, and every request is tagged with this activity so onDestroy can
 * cancel it.
 */
package com.cynodor.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.adapter.ClassifyServiceAdapter;
import com.cynodor.bean.ProtocolClassifyFilter;
import com.cynodor.bean.ProtocolResultMsg;
import com.cynodor.bean.ProtocolShopActivityList;
import com.cynodor.cube.CustomPtrHeader;
import com.cynodor.cube.PtrFrameLayout;
import com.cynodor.cube.PtrHandler;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.AnimationHelper;
import com.cynodor.network.DensityUtils;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.ListEmptyHelper;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.swipemenulistviews.SwipeMenuCreator;
import com.cynodor.swipemenulistviews.SwipeMenu;
import com.cynodor.swipemenulistviews.SwipeMenuItem;
import com.cynodor.swipemenulistviews.SwipeMenuListView;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.SwipeMenuLoadMoreListView;
import com.cynodor.view.widget.TouchEventPtrFrameLayout;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

public class CollectionActivity extends BaseActivity implements SwipeMenuLoadMoreListView.LoadMoreListener, SwipeMenuLoadMoreListView.ScrolltopListener {
    private TouchEventPtrFrameLayout ptrFrameLayout;
    private SwipeMenuLoadMoreListView listView;
    private DDApplication app;
    private ClassifyServiceAdapter adapter;
    /**
     * Set to true before a refresh or load-more request and cleared in both network callbacks, so
     * a second pull or scroll-to-end is ignored while one is running.
     */
    private boolean isLoading;
    /**
     * Set when a request starts and read later in onResponse to choose between replacing the rows
     * (refresh) and appending them (load-more).
     */
    private boolean isRefreshing;
    /**
     * This same list instance is passed to the adapter, so changing it and calling
     * notifyDataSetChanged redraws the rows; its size also serves as the paging offset.
     */
    private ArrayList<ProtocolClassifyFilter.Data.Classify> classifyList = new ArrayList<ProtocolClassifyFilter.Data.Classify>();
    private ImageView imageView;
    private LinearLayout backgroundLayout;
    /**
     * Raw display height in pixels, used only as the unit for the back-to-top threshold in
     * onScrolled.
     */
    private int screenHeight;
    private Button backTopButton;
    private AnimationHelper backTopHelper;
    private ImageView backButton;
    private TextView titleView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attention_store);
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        screenHeight = display.getHeight();
        backTopHelper = new AnimationHelper();
        initView();
        // Triggers the first load once, 150 ms after setup, through the frame layout, so it passes
        // through onRefreshBegin and refresh() like a manual pull.
        ptrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrFrameLayout.autoRefresh(true);
            }
        }, 150);
    }


    private void initView() {
        app = ((DDApplication) getApplication());
        ptrFrameLayout = (TouchEventPtrFrameLayout) findViewById(R.id.rotate_header_web_view_frame);
        ptrFrameLayout.setKeepHeaderWhenRefresh(true);
        listView = (SwipeMenuLoadMoreListView) findViewById(R.id.swipe_load_more_list_view);
        listView.setScrolltopListener(this);
        // Each swipe menu the list builds gets exactly one item, the unfollow action.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                addDeleteItem(menu);
            }
        };
        CustomPtrHeader header = new CustomPtrHeader(this);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, DensityUtils.dp2px(this, 15), 0, DensityUtils.dp2px(this, 10));
        header.setPtrFrameLayout(ptrFrameLayout);
        ptrFrameLayout.setKeepHeaderWhenRefresh(true);
        ptrFrameLayout.setLoadingMinTime(500);
        ptrFrameLayout.setDurationToCloseHeader(500);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Delegates to checkContentCanBePulledDown with the list view as the content,
                // rather than the content view passed in.
                return PtrHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refresh();
            }
        });
        backTopButton = (Button) findViewById(R.id.back_top);
        backButton = (ImageView) findViewById(R.id.back);
        imageView = (ImageView) findViewById(R.id.image_view);
        backgroundLayout = (LinearLayout) findViewById(R.id.background_layout);
        backButton.setOnClickListener(clickListener);
        titleView = (TextView) findViewById(R.id.title_center);
        titleView.setText(R.string.collection_store);
        adapter = new ClassifyServiceAdapter(this, classifyList, false);
        listView.setAdapter(adapter);
        listView.setScrolltopListener(this);
        listView.setOnLoadMoreListener(this);
        listView.setMenuCreator(creator);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Greys the description and marks the item as selected before opening details,
                    // so the adapter keeps the read colour when it redraws. Any failure, such as a
                    // stale position, is caught and only logged.
                    TextView goods_description = (TextView) view.findViewById(R.id.goods_description);
                    goods_description.setTextColor(getResources().getColor(R.color._9999999));
                    classifyList.get(position).setSeleted(true);
                    adapter.notifyDataSetChanged();
                    Bundle bundle = new Bundle();
                    bundle.putString("activity_id", classifyList.get(position).getActivity_id());
                    BaseActivity.showActivityForResult(CollectionActivity.this, DetailsFragmentActivity.class, bundle, 15);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu,int index) {
                // The menu index is ignored because each menu has only one item. The fixed type
                // "0" is sent along with the row's activity id.
                showLoading();
                cancelFollow(app.getToken(), classifyList.get(position).getActivity_id(), "0", position);
            }
        });
        backTopButton.setOnClickListener(clickListener);
    }

    private void addDeleteItem(SwipeMenu menu) {
        SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
        // Red background, 80 dp wide, with 13-unit white title text.
        deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
        deleteItem.setWidth(dpToPx(80));
        deleteItem.setTitle(getResources().getString(R.string.cancel_collceted));
        deleteItem.setTitleSize(13);
        deleteItem.setTitleColor(Color.WHITE);
        menu.addMenuItem(deleteItem);
    }

    /**
     * Skipped while another list request is in flight. Otherwise it resets the list's
     * loading-finished state so load-more works again after an earlier last page, then requests
     * from offset 0.
     */
    private void refresh() {
        if (!isLoading) {
            listView.setLoadingFinished(false);
            isLoading = true;
            isRefreshing = true;
            requestCollectionList(app.getToken(), 0);
        }
    }


    @Override
    public void onLoadMore() {
        if (!isLoading) {
            isRefreshing = false;
            isLoading = true;
            // The offset is the number of rows already held; after 20 rows the request sends start
            // = 20, and the response is appended.
            requestCollectionList(app.getToken(), classifyList.size());
        }
    }

    /**
     * Builds the token and start parameters, signs them with RequestSigner, and posts the result
     * as plain text. The JSON reply is parsed into ProtocolShopActivityList.
     */
    private void requestCollectionList(String token, final int start) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("start", start);
        OkHttpUtils
                .postString()
                .tag(this)
                .url("https://api.app.example/v1/user/follow/activity/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback<ProtocolShopActivityList>(new GsonSerializer()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Only isLoading is reset here; isRefreshing keeps its value until the
                        // next request sets it. The list footer shows a network error only when
                        // rows already exist, while the helper handles the empty-list image.
                        isLoading = false;
                        ptrFrameLayout.refreshComplete();
                        if (classifyList.size() > 0)
                            listView.showNetworkError();
                        ListEmptyHelper.showNoNetworkImage(CollectionActivity.this, classifyList, imageView, backgroundLayout);
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), CollectionActivity.this);
                    }

                    @Override
                    public void onResponse(ProtocolShopActivityList response, int id) {
                        // A null response or a code other than "0" leaves the rows untouched, but
                        // the redraw, the end of the pull header and the clearing of isLoading
                        // below still run.
                        if (response != null && response.getCode().equals("0")) {
                            if (isRefreshing) {
                                classifyList.clear();
                            }
                            classifyList.addAll(response.getData().getList());
                            // The page's hasNextPage value is handed to the helper together with
                            // the empty-state drawable, so it can switch between the list and the
                            // empty image.
                            ListEmptyHelper.updateSwipeListState(classifyList, imageView, backgroundLayout, listView, response.getData().getHasNextPage(), getResources().getDrawable(R.mipmap.un_huodong));
                        }
                        adapter.notifyDataSetChanged();
                        ptrFrameLayout.refreshComplete();
                        isLoading = false;
                    }
                });
    }

    /**
     * Posts the unfollow request for one activity. On success it removes the row at the position
     * captured when the swipe menu was clicked, and the server message is toasted whatever the
     * code.
     */
    private void cancelFollow(String token, String activity_id, final String type, final int position) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("activity_id", activity_id);
        params.put("type", type);
        OkHttpUtils
                .postString()
                .tag(this)
                .url("https://api.app.example/v1/activity/follow/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback<ProtocolResultMsg>(new GsonSerializer()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                    }

                    @Override
                    public void onResponse(ProtocolResultMsg response, int id) {
                        dismissLoading();
                        if (response != null) {
                            ToastUtil.showToast(CollectionActivity.this, response.getMsg());
                            if(response.getCode().equals("0")) {
                                classifyList.remove(position);
                                // The adapter is set on the list again before notifying, and the
                                // helper is then called with "false" as the next-page value.
                                listView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                ListEmptyHelper.updateSwipeListState(classifyList,imageView,backgroundLayout,listView,"false",getResources().getDrawable(R.mipmap.un_huodong));
                            }
                        }
                    }
                });
    }

    /**
     * Converts dp to pixels using the screen density and truncates the result; 80 dp at density
     * 2.0 gives 160 px.
     */
    private int dpToPx(int dp) {
        int result = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics());
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only when the stored "Login" value is "1". It fetches the first page only if no
        // rows are loaded, then removes the flag so this happens once per flag. With an empty
        // list, appending and replacing give the same result.
        if (LoginPrefs.getString(this, "Login", "").equals("1")) {
            if (classifyList.size() <= 0) {
                requestCollectionList(app.getToken(), 0);
            }
            LoginPrefs.remove(this, "Login");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every request tagged with this activity, so its callbacks do not update views
        // after the screen is gone.
        OkHttpUtils.getInstance().cancelTag(this);
    }

    /**
     * Only the second scroll value is compared; on a 1920 px display the button appears once it
     * reaches 3840.
     */
    @Override
    public void onScrolled(int scrollheight, int scrollheight1) {
        // show the back-to-top button once scrolled past two screen heights
        if (scrollheight1 >= screenHeight * 2) {
            backTopHelper.show(this, backTopButton);
            backTopButton.setVisibility(View.VISIBLE);
        } else {
            backTopButton.setVisibility(View.GONE);
            backTopHelper.hide(this, backTopButton);
        }
    }

    /**
     * Shared by the back-to-top button and the back arrow. setSelection(0) jumps straight to the
     * first row without scrolling through.
     */
    ClickDebounceListener clickListener = new ClickDebounceListener() {

        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.back_top:
                    listView.setSelection(0);
                    break;
                case R.id.back:
                    exit();
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code counts. A RESULT_OK with no extras schedules the same delayed
        // auto-refresh as onCreate, which reloads the list from offset 0.
        if (resultCode == RESULT_OK && data.getExtras() == null) {
            ptrFrameLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ptrFrameLayout.autoRefresh(true);
                }
            }, 150);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
