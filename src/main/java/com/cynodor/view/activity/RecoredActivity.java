/*
 * Shows a paged list of records for one activity, whose id comes from the launching intent's
 * extras. After setup, onCreate starts an automatic pull-to-refresh 150 ms later. A refresh asks
 * for the first page through refresh(), and the list's load-more asks for the next page through
 * onLoadMore; both send their request through requestRecords. Its callback either replaces or
 * extends the shared records list, depending on the refreshing flag. The loading flag keeps a
 * second request from starting while one is in flight, and scrolling past twice the screen height
 * shows a back-to-top button.
 */
package com.cynodor.view.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.adapter.RecordAdapter;
import com.cynodor.bean.ProtocolRecored;
import com.cynodor.request.RequestSigner;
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
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.LoadMoreListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

public class RecoredActivity extends BaseActivity implements LoadMoreListView.ScrollListener,
    LoadMoreListView.OnLoadMoreListener {
  private RecordAdapter adapter;
  private LoadMoreListView recordListView;
  private ImageView backButton;
  private ImageView emptyImage;
  private TextView titleView;
  private AnimationHelper backTopHelper;
  private Button backTopButton;
  private int screenWidth;
  private int screenHeight;
  private LinearLayout backgroundLayout;
  private PtrClassicFrameLayout refreshLayout;
  private DDApplication app;
  /**
   * Set when a request is sent and cleared in both the success and error callbacks; refresh() and
   * onLoadMore() do nothing while it is true, so at most one request runs at a time.
   */
  private boolean loading;
  /**
   * Decided when a request is sent: when true, a successful response empties records before adding
   * the new page, otherwise the page is appended.
   */
  private boolean refreshing;
  private String activityId;

  /**
   * Backing list handed to RecordAdapter; it is changed in place, so notifyDataSetChanged is
   * enough to redraw the rows.
   */
  private ArrayList<ProtocolRecored.Data.Recored> records = new ArrayList<ProtocolRecored.Data.Recored>();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      setContentView(R.layout.win_account);
      app = (DDApplication) getApplication();
      WindowManager w = getWindowManager();
      Display d = w.getDefaultDisplay();
      Bundle bundle = getIntent().getExtras();
      if (bundle != null) {
        // Falls back to an empty id when the extra is absent; without any extras activityId stays
        // null.
        activityId = bundle.getString("activity_id", "");
      }
      screenWidth = d.getWidth();
      screenHeight = d.getHeight();
      backTopHelper = new AnimationHelper();
      // This must run before postDelayed below, because refreshLayout is only assigned inside
      // initViews.
      initViews();
      // autoRefresh opens the header, and the PtrHandler set in initViews then calls refresh()
      // from onRefreshBegin.
      refreshLayout.postDelayed(new Runnable() {
        @Override public void run() {
          refreshLayout.autoRefresh(true);
        }
      }, 150);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void initViews() {
    refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_web_view_frame);
    backTopButton = (Button) findViewById(R.id.back_top);
    recordListView = (LoadMoreListView) findViewById(R.id.load_more_list_view);
    recordListView.setScrolltopListener(this);

    CustomPtrHeader header = new CustomPtrHeader(this);
    PtrFrameLayout.LayoutParams params = new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT);
    header.setLayoutParams(params);
    header.setPadding(0, DensityUtils.dp2px(this, 15), 0, DensityUtils.dp2px(this, 10));
    header.setPtrFrameLayout(refreshLayout);

    refreshLayout.setKeepHeaderWhenRefresh(true);

    refreshLayout.setLoadingMinTime(500);
    refreshLayout.setDurationToCloseHeader(500);
    refreshLayout.setHeaderView(header);
    refreshLayout.addPtrUIHandler(header);
    refreshLayout.setPtrHandler(new PtrHandler() {
      @Override public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Tests recordListView rather than the content argument, so a pull starts a refresh only
        // when the list itself can be pulled down.
        return PtrHandler.checkContentCanBePulledDown(frame, recordListView, header);
      }

      @Override public void onRefreshBegin(PtrFrameLayout frame) {
        refresh();
      }
    });

    backButton = (ImageView) findViewById(R.id.back);
    emptyImage = (ImageView) findViewById(R.id.image_view);
    backgroundLayout = (LinearLayout) findViewById(R.id.background_layout);
    backButton.setOnClickListener(clickListener);
    backTopButton.setOnClickListener(clickListener);
    titleView = (TextView) findViewById(R.id.title_center);
    titleView.setText(R.string.record);

    adapter = new RecordAdapter(this, records);
    recordListView.setAdapter(adapter);
    recordListView.setScrolltopListener(this);
    recordListView.setOnLoadMoreListener(this);
  }

  ClickDebounceListener clickListener = new ClickDebounceListener() {
    @Override public void onDebouncedClick(View v) {
      switch (v.getId()) {
        case R.id.back:
          exit();
          break;
        case R.id.back_top:
          recordListView.setSelection(0);
          break;
        default:
          break;
      }
    }
  };

  private void refresh() {
    if (!loading) {
      // Load-more is switched off before the first page is requested, so paging cannot append to a
      // list that this refresh is about to clear.
      recordListView.setLoadMoreEnabled(false);
      loading = true;
      refreshing = true;
      // Start 0 with an empty last_no asks for the first page.
      requestRecords(app.getToken(), activityId, 0, "");
    }
  }

  @Override public void onLoadMore() {
    if (!loading) {
      refreshing = false;
      loading = true;
      // Expects at least one record: the offset is the current count and last_no is the last row's
      // take_no. For example, with 20 rows it sends start 20 and the 20th row's take_no.
      requestRecords(app.getToken(), activityId, records.size(), records.get(records.size() - 1).getTake_no());
    }
  }

  private void requestRecords(String token, String activity_id, int start, String last_no) {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("token", token);
    params.put("activity_id", activity_id);
    params.put("start", start);
    params.put("last_no", last_no);
    // tag(this) links the call to this activity so onDestroy can cancel it; the signed parameters
    // are posted as a plain-text body.
    OkHttpUtils.postString()
        .tag(this)
        .url("https://api.service.example/v1/activity/part/record/")
        .mediaType(MediaType.parse("text/plain; charset=utf-8"))
        .content(RequestSigner.sign(this, params))
        .build()
        .execute(new FastCallback<ProtocolRecored>(new GsonSerializer()) {
          @Override public void onResponse(ProtocolRecored response, int id) {
            handleResponse(response, id);
          }

          @Override public void onError(Call call, Exception e, int id) {
            loading = false;
            refreshLayout.refreshComplete();
            // loadMoreFailed is reported only when rows already exist; with an empty list the
            // no-network image below is the only feedback.
            if (records.size() > 0) {
              recordListView.loadMoreFailed();
            }
            ListEmptyHelper.showNoNetworkImage(RecoredActivity.this, records, emptyImage, backgroundLayout);
            NetworkErrorHandler.showNetworkError(id, e.getMessage(), RecoredActivity.this);
          }

          public void handleResponse(ProtocolRecored response, int id) {
            if (response != null) {
              // Only code "0" touches the list; any other code, or a null response, falls through
              // to closing the header.
              if (response.getCode().equals("0")) {
                if (refreshing) {
                  // Clearing happens only inside a success, so a failed or rejected refresh keeps
                  // the rows already shown.
                  records.clear();
                }
                try {
                  records.addAll(response.getData().getList());
                  adapter.notifyDataSetChanged();
                  ListEmptyHelper.updateListState(records, emptyImage, backgroundLayout, recordListView,
                      response.getData().getHasNextPage(), getResources().getDrawable(R.mipmap.un_recored));
                } catch (Resources.NotFoundException e) {
                  e.printStackTrace();
                }
              }
            }
            // Runs for every response outcome, so the header always closes and loading is always
            // reset.
            refreshLayout.refreshComplete();
            loading = false;
          }
        });
  }

  @Override protected void onResume() {
    super.onResume();
    // "Login" is a one-shot flag and is removed after it is read. This request goes through
    // refresh() with the screen's activity id.
    if (LoginPrefs.getString(this, "Login", "").equals("1")) {
      // Reloads only when nothing is shown yet, so an existing list is not replaced.
      if (records.size() <= 0) {
        refresh();
      }
      LoginPrefs.remove(this, "Login");
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Cancels every request tagged with this activity, so no callback runs against the destroyed
    // views.
    OkHttpUtils.getInstance().cancelTag(this);
  }

  @Override public void onScroll(int scrollheight, int scrollheight2) {
    // The second scroll value is compared with twice the screen height; on a 1920 px tall display
    // the button appears once it reaches 3840.
    if (scrollheight2 >= screenHeight * 2) {
      backTopHelper.show(this, backTopButton);
      backTopButton.setVisibility(View.VISIBLE);
    } else {
      backTopButton.setVisibility(View.GONE);
      backTopHelper.hide(this, backTopButton);
    }
  }
}
