/*
 * Shows the messages of one type, chosen by the caller's extras, in a pull-to-refresh list where
 * each pull fetches an older batch and puts it at the top. A pull runs loadNextPage, which asks
 * the server while hasNextPage is true and otherwise reads the local MessageDao. Server pages are
 * appended to messages, which drives paging, then saved to the store and read back on a worker
 * thread. The handler inserts that batch at the front of cachedMessages, the adapter's list. A
 * network error before anything has arrived switches the screen to local data.
 */
package com.cynodor.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.account.MessageDao;
import com.cynodor.adapter.NotificationAdapter;
import com.cynodor.bean.ProtocolMessageList;
import com.cynodor.cube.CustomPtrHeader;
import com.cynodor.cube.PtrClassicFrameLayout;
import com.cynodor.cube.PtrHandler;
import com.cynodor.cube.PtrFrameLayout;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.DensityUtils;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.ListEmptyHelper;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.LoadMoreListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

public class MessageListActivity extends BaseActivity {

    private ImageView backButton;
    private TextView titleView;
    private PtrClassicFrameLayout refreshLayout;
    private LoadMoreListView listView;
    private NotificationAdapter adapter;
    /**
     * Everything received from the server, in arrival order; its size and its last create_time
     * form the paging cursor.
     */
    private ArrayList<ProtocolMessageList.Data.Message> messages = new ArrayList<>();
    /**
     * Latest batch read from the store, assigned on a worker thread and read by the handler only
     * after that worker posts its message.
     */
    private List<ProtocolMessageList.Data.Message> newMessages = new ArrayList<>();
    /**
     * Backs the adapter; batches go in at its front, and its size is the offset for the next store
     * read.
     */
    private ArrayList<ProtocolMessageList.Data.Message> cachedMessages = new ArrayList<>();
    private String placeholderKey = "", placeholderText = "", placeholderName = "";
    private String messageType = "", lastCreateTime = "";
    /**
     * Cleared once the server reports no further pages or a first request fails; after that, pulls
     * read only local data.
     */
    private boolean hasNextPage = true;
    private DDApplication app;
    private ImageView emptyImage;
    private LinearLayout emptyLayout;
    private MessageDao messageStore;

    /**
     * Last successful server response; handler case 0 reads its hasNextPage flag.
     */
    private ProtocolMessageList response = new ProtocolMessageList();
    /**
     * Starts true so onResume makes no request before the first pull; loadNextPage clears it.
     */
    private boolean refreshing = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_win_notification);
        // Must run before initViews, because the adapter built there takes messageType.
        readExtras();
        messageStore = new MessageDao();
        initViews();
        app = (DDApplication) getApplication();
        // The delay lets the layout settle before auto refresh fires onRefreshBegin; by then app,
        // which is assigned after initViews, is set for loadNextPage.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh(true);
            }
        }, 150);
    }

    /**
     * With no bundle, messageType stays an empty string and the title is left unchanged; a bundle
     * without message_type gives "0".
     */
    private void readExtras() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            titleView = (TextView) findViewById(R.id.title_center);
            titleView.setText(bundle.getString("title_center", ""));
            messageType = bundle.getString("message_type", "0");
        }
    }

    private void initViews() {
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_web_view_frame);
        listView = (LoadMoreListView) findViewById(R.id.load_more_list_view);
        // Paging runs through pull-down, not the footer, so load-more is turned off.
        listView.setLoadMoreEnabled(false);
        final CustomPtrHeader header = new CustomPtrHeader(this);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, DensityUtils.dp2px(this, 15), 0, DensityUtils.dp2px(this, 10));
        header.setPtrFrameLayout(refreshLayout);
        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.setLoadingMinTime(500);
        refreshLayout.setDurationToCloseHeader(500);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The pull is allowed only while the list can be pulled down from its top.
                return PtrHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadNextPage();
            }
        });
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(clickListener);
        emptyImage = (ImageView) findViewById(R.id.image_view);
        emptyLayout = (LinearLayout) findViewById(R.id.background_layout);
        // The adapter is given cachedMessages; the handler changes that list and then calls
        // notifyDataSetChanged.
        adapter = new NotificationAdapter(this, messageType, cachedMessages);
        listView.setAdapter(adapter);
    }

    /**
     * Builds the cursor from what the server has sent so far. Example: after two pages of 10,
     * start is "20" and start_time is the 20th received message's create_time. Before the first
     * page, start_time is empty and start is "0".
     */
    private void loadNextPage() {
        refreshing = false;
        if (hasNextPage) {
            if (messages.size() > 0) {
                lastCreateTime = messages.get(messages.size() - 1).getCreate_time();
            }
            requestMessages(app.getToken(), messageType, lastCreateTime, messages.size() + "");
        } else {
            loadLocalMessages();
        }
    }

    private void loadLocalMessages() {
        // The store read runs off the main thread; the batch is handed to the handler with what 1.
        new Thread() {
            @Override
            public void run() {
                newMessages = messageStore.getMessages(MessageListActivity.this, app.getUid(), messageType, cachedMessages.size() + "");
                // Flips the store's order before the batch is inserted at the front of the list.
                Collections.reverse(newMessages);
                handler.sendEmptyMessage(1);
            }
        }.start();
    }

    /**
     * Created on the main thread, so handleMessage runs there and may touch the views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    cachedMessages.addAll(0, newMessages);
                    adapter.notifyDataSetChanged();
                    // Selecting index batch-size keeps the row that was on top before the insert
                    // in view; after 10 new rows, that row sits at index 10.
                    listView.setSelection(newMessages.size());
                    refreshLayout.refreshComplete();
                    // Any value other than "true", including null, ends server paging.
                    if (!"true".equals(response.getData().getHasNextPage())) {
                        hasNextPage = false;
                    }
                    ListEmptyHelper.updateListState(cachedMessages, emptyImage, emptyLayout, listView, response.getData().getHasNextPage(), getResources().getDrawable(R.mipmap.un_news));
                    break;
                case 1:
                    // Local batch: the same insert, but the server flag and the empty state are
                    // left as they are.
                    cachedMessages.addAll(0, newMessages);
                    adapter.notifyDataSetChanged();
                    listView.setSelection(newMessages.size());
                    refreshLayout.refreshComplete();
                    break;
            }
        }
    };

    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    exit();
                    break;
            }
        }
    };

    /**
     * Signs the four parameters into a text/plain body and posts it; the tag lets onDestroy cancel
     * it.
     */
    private void requestMessages(String token, final String type, String start_time, String start) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("type", type);
        params.put("start_time", start_time);
        params.put("start", start);
        OkHttpUtils.postString()
                .tag(this)
                .url("https://api.shop.example/v1/message/list/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback(new GsonSerializer()) {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((ProtocolMessageList) response, id);
                    }

                    public void handleResponse(final ProtocolMessageList response, int id) {
                        // Only code "0" counts as success; any other answer stops the spinner and
                        // keeps hasNextPage, so the next pull asks the server again.
                        if (response != null && response.getCode().equals("0")) {
                            MessageListActivity.this.response = response;
                            // The page is recorded in messages, but the list shows the store's
                            // copy: the worker saves the page, reads a batch back at offset
                            // cachedMessages.size() and posts what 0.
                            messages.addAll(response.getData().getList());
                            new Thread() {
                                @Override
                                public void run() {
                                    messageStore.saveMessages(MessageListActivity.this, type, response.getData().getList());
                                    newMessages = messageStore.getMessages(MessageListActivity.this, app.getUid(), type, cachedMessages.size() + "");
                                    Collections.reverse(newMessages);
                                    handler.sendEmptyMessage(0);
                                }
                            }.start();
                        } else {
                            refreshLayout.refreshComplete();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        refreshLayout.refreshComplete();
                        // Alert the user an error has occurred
                        if (messages.size() <= 0) {
                            // With nothing received yet, local data is shown instead and server
                            // paging is turned off.
                            loadLocalMessages();
                            hasNextPage = false;
                        } else {
                            // With data already received, only the no-network image and the error
                            // message are shown.
                            ListEmptyHelper.showNoNetworkImage(MessageListActivity.this, messages, emptyImage, emptyLayout);
                            NetworkErrorHandler.showNetworkError(id, e.getMessage(), MessageListActivity.this);
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the "Login" preference is "1", the first page is retried if nothing has arrived and
        // a pull has already begun. The flag is removed only in this branch.
        if (LoginPrefs.getString(this, "Login", "").equals("1")) {
            if (messages.size() <= 0 && !refreshing) {
                requestMessages(app.getToken(), messageType, lastCreateTime, "0");
            }
            LoginPrefs.remove(this, "Login");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels this activity's tagged requests so their callbacks stop once it is destroyed.
        OkHttpUtils.getInstance().cancelTag(this);
    }
}
