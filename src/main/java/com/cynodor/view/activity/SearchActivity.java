/*
 * Lets the user pick a search keyword from server-provided hot tags, a locally stored history list
 * or the text box, then either opens SearchResultActivity with it or hands it back to the caller
 * as an activity result. onCreate reads the extras, builds the views in initViews and only then
 * requests hot keywords, whose response appends to hotList, the list tagAdapter renders.
 * historyList is loaded from SearchRecordDao and kept in step with it on swipe delete and
 * clear-all, and showClearHistory hides the clear footer whenever that list is empty. Each
 * selection path hides the soft keyboard before leaving.
 */
package com.cynodor.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.account.ContentHolder;
import com.cynodor.account.SearchRecordDao;
import com.cynodor.adapter.SearchResultAdapter;
import com.cynodor.adapter.TagAdapter;
import com.cynodor.bean.ProtocolSearch_Flag;
import com.cynodor.dialog.NormalDialog;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.ListViewUtils;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.swipemenulistviews.SwipeMenuListView;
import com.cynodor.swipemenulistviews.SwipeMenu;
import com.cynodor.swipemenulistviews.SwipeMenuCreator;
import com.cynodor.swipemenulistviews.SwipeMenuItem;
import com.cynodor.tools.StringUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.flaglayout.FlowTagLayout;
import com.cynodor.view.widget.flaglayout.OnTagClickListener;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * 搜索页
 */
public class SearchActivity extends BaseActivity implements View.OnTouchListener {

    /**
     * 返回按钮
     */
    private ImageView backButton;

    /**
     * 输入框
     */
    private EditText searchEdit;

    /**
     * 热门搜索关键词
     */
    private FlowTagLayout tagLayout;

    /**
     * 历史搜索记录
     */
    private SwipeMenuListView historyListView;

    /**
     * 清空历史搜索记录
     */
    private TextView clearHistoryView;

    /**
     * Fetched in onCreate before initViews, so every listener built there can use it to hide the
     * keyboard from searchEdit's window.
     */
    private InputMethodManager inputMethodManager;

    /**
     * 历史搜索记录适配器
     */
    private SearchResultAdapter historyAdapter;

    /**
     * Built over hotList itself, so appending to hotList and calling notifyDataSetChanged is how
     * the hot tags appear.
     */
    private TagAdapter tagAdapter;

    private DDApplication application;
    //热门关键词
    private List<ProtocolSearch_Flag.Flag> hotList = new ArrayList<>();
    //历史搜索记录
    private List<ContentHolder> historyList;

    //标志位
    private String spareText = "";

    private String spareText2 = "";

    //类型

    private String turnType = "";

    /**
     * Starts as the caller's search_content (shown as the hint) and is overwritten with whatever
     * the user selects; finishWithKeyword reads this field, so it must be assigned before that
     * call.
     */
    private String keyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Stretches the window to full width and height after the content view is set, whatever
        // size the theme gives it.
        getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        application = (DDApplication) getApplication();
        try {
            // The extras must be read before initViews, which uses keyword as the input hint.
            // turn_type "1" opens the result page; any other value, including a missing extra,
            // hands the keyword back to the caller as a result.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                turnType = bundle.getString("turn_type", "");
                keyword = bundle.getString("search_content", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        inputMethodManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
        // Runs after initViews because the response handler fills hotList and refreshes
        // tagAdapter, which is created there.
        loadHotKeywords(application.getToken(), application.getCityId(), application.getCityLevel());
    }

    /**
     * 滑动删除
     */
    private void configureSwipeMenu(SwipeMenu menu) {
        // Adds one delete item to every history row's swipe menu, so the menu click listener does
        // not need to check the item index. The width comes from dpToPx, e.g. 50dp at density 3.0
        // gives 150px.
        SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
        deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
        deleteItem.setIcon(R.mipmap.search_delete);
        deleteItem.setWidth(dpToPx(50));
        deleteItem.setTitleSize(13);
        deleteItem.setTitleColor(Color.WHITE);
        menu.addMenuItem(deleteItem);
    }

    private void initViews() {
        final View footerview = LayoutInflater.from(this).inflate(R.layout.history_clear_footer, null);
        // clearHistoryView has to be assigned here, before showClearHistory sets its
        // visibility further down.
        clearHistoryView = (TextView) footerview.findViewById(R.id.clear_hoistory);
        backButton = (ImageView) findViewById(R.id.back);
        searchEdit = (EditText) findViewById(R.id.search_edit);
        if (!StringUtil.isEmpty(keyword)) {
            searchEdit.setHint(keyword);
        }
        historyListView = (SwipeMenuListView) findViewById(R.id.listview);
        historyListView.setDivider(null);
        // Added before setAdapter; on older platform versions a ListView rejects footers added
        // after an adapter is set.
        historyListView.addFooterView(footerview);

        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                configureSwipeMenu(menu);
            }
        };
        // The same list object is handed to historyAdapter, so removing or clearing entries here
        // and notifying the adapter is what changes the rows shown.
        historyList = SearchRecordDao.getRecords(this);
        showClearHistory();
        historyAdapter = new SearchResultAdapter(this, historyList);
        historyListView.setAdapter(historyAdapter);
        historyListView.setMenuCreator(creator);
        ListViewUtils.setListViewHeight(historyListView);
        historyAdapter.notifyDataSetChanged();

        tagLayout = (FlowTagLayout) findViewById(R.id.single_click_flow_layout);
        tagAdapter = new TagAdapter(this, hotList);
        tagLayout.setAdapter(tagAdapter);
        tagLayout.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(FlowTagLayout parent, View view, int position) {
                try {
                    inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    // The tapped keyword is stored in history before either branch, so it is
                    // recorded whether the result page opens or the keyword is returned.
                    SearchRecordDao.saveRecord(SearchActivity.this, hotList.get(position).getKeyword());
                    if (turnType.equals("1")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("content", hotList.get(position).getKeyword());
                        showActivity(SearchActivity.this, SearchResultActivity.class, bundle);
                        exit();
                    } else {
                        keyword = hotList.get(position).getKeyword();
                        finishWithKeyword();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        /**
         * 输入框的回车键
         */
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // Only the search action is acted on; returning false leaves the event
                    // unconsumed so default editor handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                        // An empty box falls back to the hint, e.g. if the caller passed "tea" and
                        // the user presses search without typing, keyword becomes "tea" and that
                        // is saved and used.
                        if (StringUtil.isEmpty(searchEdit.getText().toString())) {
                            keyword = searchEdit.getHint().toString();
                        } else {
                            keyword = searchEdit.getText().toString();
                        }
                        SearchRecordDao.saveRecord(SearchActivity.this, keyword);
                        if (turnType.equals("1")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("content", keyword);
                            showActivity(SearchActivity.this, SearchResultActivity.class, bundle);
                            exit();
                        } else {
                            finishWithKeyword();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        historyListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                try {
                    // The stored record is deleted by its content before the list entry is
                    // removed, since after removal this position would point at a different row.
                    SearchRecordDao.deleteRecord(SearchActivity.this, historyList.get(position).getContent());
                    historyList.remove(position);
                    historyListView.setAdapter(historyAdapter);
                    historyAdapter.notifyDataSetChanged();
                    // Re-run after each delete so the clear footer disappears once the last record
                    // is removed.
                    showClearHistory();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //历史搜索记录item的点击事件
        historyListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                try {
                    // Unlike the tag and editor paths this does not save a record; position
                    // indexes historyList directly because the list has a footer but no header.
                    inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    if (turnType.equals("1")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("content", historyList.get(position).getContent());
                        showActivity(SearchActivity.this, SearchResultActivity.class, bundle);
                        exit();
                    } else {
                        keyword = historyList.get(position).getContent();
                        finishWithKeyword();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //清除所有的搜索记录
        clearHistoryView.setOnClickListener(clickListener);

        //返回按钮
        backButton.setOnClickListener(clickListener);

    }

    /**
     * One listener serves both the clear footer and the back button, dispatching on view id; as a
     * field initializer it exists before onCreate runs initViews.
     */
    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.clear_hoistory:
                    // The dialog receives messageHandler; nothing is cleared here, only in the
                    // handler when it receives message 13432.
                    NormalDialog hintDialog = new NormalDialog(SearchActivity.this, messageHandler, getResources().getString(R.string.is_clear_history), "确认");
                    hintDialog.show();

                    break;
                case R.id.back:
                    inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    exit();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Uses INVISIBLE rather than GONE, so the footer keeps its space in the list when the history
     * is empty.
     */
    public void showClearHistory() {
        if (historyList.size() <= 0) {
            clearHistoryView.setVisibility(View.INVISIBLE);
        } else {
            clearHistoryView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The parameters are signed by RequestSigner into a text body, and the request is tagged with
     * this activity so onDestroy can cancel it. Only onCreate calls this, so hotList, which the
     * handler appends to, is filled once.
     */
    private void loadHotKeywords(String token, String city_id, String city_level) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("city_id", city_id);
        params.put("city_level", city_level);

        OkHttpUtils
                .postString()
                .tag(this)
                .url("https://api.shop.example/v1/search/hot/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build().execute(new FastCallback<ProtocolSearch_Flag>(new GsonSerializer()) {
            @Override
            public void onResponse(ProtocolSearch_Flag o, int i) {
                this.handleResponse(o, i);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // On failure hotList stays empty, so no tags show, and the error is reported
                // through NetworkErrorHandler.
                SearchActivity.this.dismissLoading();
                NetworkErrorHandler.showNetworkError(id, e.getMessage(), SearchActivity.this);
            }

            public void handleResponse(ProtocolSearch_Flag response, int id) {
                SearchActivity.this.dismissLoading();
                // Only code "0" adds tags; any other code or a null response leaves the tag area
                // unchanged without a message.
                if (response != null && response.getCode().equals("0")) {
                    try {
                        hotList.addAll(response.getData());
                        tagAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Converts using the screen density and truncates, e.g. 50dp at density 2.0 gives 100px, and
     * 15dp at 1.5 gives 22px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean b = false;

        try {
            // Hides the keyboard for whichever view has focus; with no focused view the call
            // throws, which is caught, and false is returned so the touch is not consumed.
            b = inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No view may hold focus while pausing, so the null check avoids calling getWindowToken on
        // null.
        View focus = getCurrentFocus();
        if (focus != null) {
            inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes the Login preference when it equals "1"; this screen takes no other action on
        // it.
        if (LoginPrefs.getString(this, "Login", "").equals("1")) {
            LoginPrefs.remove(this, "Login");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The keyboard is hidden before exit so it does not remain on screen over the previous
            // activity.
            inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            exit();
        }
        return super.onKeyDown(keyCode, event);
    }

    //确认清空历史搜索记录后的回调
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Clears the in-memory list and refreshes the adapter first, then deletes all
                // stored records, and finally hides the footer since the list is now empty.
                case 13432:
                    historyList.clear();
                    historyAdapter.notifyDataSetChanged();
                    SearchRecordDao.clearRecords(SearchActivity.this);
                    showClearHistory();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns the keyword under the "search" extra with RESULT_OK; SearchResultActivity reads that
     * extra for its request code 111.
     */
    private void finishWithKeyword() {
        Intent intent = new Intent();
        intent.putExtra("search", keyword);
        setResult(RESULT_OK, intent);
        exit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the hot-keyword request tagged in loadHotKeywords so its callback does not
        // update views after the activity is destroyed.
        OkHttpUtils.getInstance().cancelTag(this);
    }
}
