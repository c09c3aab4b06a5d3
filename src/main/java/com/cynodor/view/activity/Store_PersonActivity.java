/*
 * Shows a pull-to-refresh, load-more list of shops, filtered by an optional "keyword" extra and
 * the app's city, fetched through signed POST requests to the shop list endpoint. loadFirstPage
 * asks for start 0 and sets isRefresh so the response replaces focusList. onLoadMore asks from the
 * current list size and appends. Both run only while the loading flag is false, and every callback
 * clears it. Pulling the header, the delayed auto-refresh after creation and any RESULT_OK from a
 * detail screen all lead to loadFirstPage. Leaving by the back button or back key sets RESULT_OK
 * when adapter.changed or resultReturned is true.
 */
package com.cynodor.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.adapter.FocusAdapter;
import com.cynodor.bean.FocusList;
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

/**
 * 商家列表界面
 */
public class Store_PersonActivity extends BaseActivity implements LoadMoreListView.ScrollListener,LoadMoreListView.OnLoadMoreListener{
    /**
     * Source of the token, city id and city level sent with every list request.
     */
    private DDApplication app;
    private Button backTopButton;
    private PtrClassicFrameLayout refreshLayout;
    /**
     * True while the pending request is for the first page; handleResponse then clears focusList
     * before adding the new rows.
     */
    private boolean isRefresh;
    private FocusAdapter adapter;
    /**
     * The same list instance is handed to FocusAdapter, so changing it and calling
     * notifyDataSetChanged updates the view. Its size is also the offset for the next page.
     */
    private ArrayList<FocusList.Data.Focus> focusList=new ArrayList<FocusList.Data.Focus>();
    private LoadMoreListView listView;
    private AnimationHelper scrollTopHelper;
    /**
     * Only screenHeight is read, as the threshold for showing the back-to-top button in onScroll.
     */
    private int screenHeight,screenWidth;
    private ImageView backButton;
    private TextView titleText;
    private ImageView imageView;
    private LinearLayout backgroundLayout;
    /**
     * Stays "" when no "keyword" extra is passed; it is sent as the keyword on every page request.
     */
    private String keyword="";

    // 详情界面返回过结果时置为真
    private boolean resultReturned = false;
    //一些点击
    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            // Back leaves with a result if the adapter recorded a change or a detail screen
            // returned OK, so the caller can reload. The back-to-top button jumps straight to the
            // first row.
            switch (v.getId()) {
                case R.id.back:
                    //如果有状态更改，带返回值返回
                    if (adapter.changed || resultReturned) {
                        finishWithResult();
                    } else {
                        exit();
                    }
                    break;

                case R.id.back_top:
                    listView.setSelection(0);
                    break;

                default:
                    break;
            }
        };
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_person);
        app=(DDApplication) getApplication();
        WindowManager wm=this.getWindowManager();
        Display display= wm.getDefaultDisplay();
        screenWidth=display.getWidth();
        screenHeight=display.getHeight();
        scrollTopHelper=new AnimationHelper();
        readExtras();
        initViews();
        // Starts the first load 150 ms after creation by running the header's refresh
        // programmatically. The refresh it starts is handled by onRefreshBegin, set in initViews,
        // which calls loadFirstPage.
        refreshLayout.postDelayed(new  Runnable () {
            @Override
            public void run() {
                refreshLayout.autoRefresh(true);
            }
        }, 150);
    }




    /**
     * 获取传递参数
     */
    private void readExtras() {
        // A missing bundle or a missing "keyword" key both leave keyword as "".
        Intent intent=getIntent();
        Bundle bundle=intent.getExtras();
        if(bundle!=null){
            // Neither a missing bundle nor a missing key changes the "" default.
            keyword=bundle.getString("keyword","");
        }
    }


    private void initViews() {
        // 下拉刷新
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_web_view_frame);
        // 回顶部按钮
        backTopButton = (Button) findViewById(R.id.back_top);
        // 列表数据
        listView = (LoadMoreListView) findViewById(R.id.load_more_list_view);
        listView.setScrolltopListener(this);
        final CustomPtrHeader header = new CustomPtrHeader(this);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, DensityUtils.dp2px(this, 15), 0,
                DensityUtils.dp2px(this, 10));
        header.setPtrFrameLayout(refreshLayout);

        // The header stays open while loading, shows for at least 500 ms and takes 500 ms to
        // close.
        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.setLoadingMinTime(500);
        refreshLayout.setDurationToCloseHeader(500);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the list itself can't scroll further up.
                return PtrHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadFirstPage();
            }
        });
        backButton = (ImageView)findViewById(R.id.back);
        imageView = (ImageView)findViewById(R.id.image_view);
        backgroundLayout = (LinearLayout) findViewById(R.id.background_layout);
        backButton.setOnClickListener(clickListener);
        backTopButton.setOnClickListener(clickListener);
        titleText = (TextView) findViewById(R.id.title_center);
        titleText.setText("商家");

        // The adapter shares focusList rather than holding a copy.
        adapter = new FocusAdapter(Store_PersonActivity.this,focusList);
        listView.setAdapter(adapter);
        listView.setScrolltopListener(this);
        listView.setOnLoadMoreListener(this);
        // 处理item

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle extras = new Bundle();  
                // The row position indexes focusList directly. onActivityResult reacts to any
                // RESULT_OK without checking request code 14.
                extras.putString("shop_id", focusList.get(position).getId());   
                BaseActivity.showActivityForResult(Store_PersonActivity.this, StoreActivity.class, extras, 14);
            }
        });
    }




    /**
     * 加载第一页，清除旧数据
     */
    private void loadFirstPage() {
        // A call made while a request is in flight is dropped. Load-more is switched off so a page
        // request can't start during the full reload.
        if (!loading) {
            listView.setLoadMoreEnabled(false);
            loading = true;
            // 加载第一页时刷新标记设为真
            isRefresh = true;
            // 加载第一页
            requestList(app.getToken(), keyword,app.getCityId(),app.getCityLevel(), 0);
        }
    }
    /**
     * 加载更多
     */
    @Override
    public void onLoadMore() {
        if (!loading) {
            // 加载更多时刷新标记设为假
            isRefresh = false;
            loading = true;
            // The offset is the number of shops already shown. For example, with 20 rows the
            // request asks for start 20, and handleResponse appends because isRefresh is false.
            requestList(app.getToken(), keyword,app.getCityId(),app.getCityLevel(), focusList.size());
        }
    }


    // 是否正在加载
    private boolean loading;

    /**
     * Puts the five parameters in a map, signs it with RequestSigner and posts the result as plain
     * text. tag(this) is what lets onDestroy cancel the call.
     */
    private void requestList(final String token,final String keyword,final String cityId,final String cityLevel,final int start) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("keyword", keyword);
        params.put("city_id", cityId);
        params.put("city_level", cityLevel);
        params.put("start", start);
       String path = "https://api.app.example"+"/v1/shop/list/";
       OkHttpUtils
               .postString()
               .tag(this)
               .url(path)
               .mediaType(MediaType.parse("text/plain; charset=utf-8"))
               .content(RequestSigner.sign(this, params))
               .build()
               .execute(new FastCallback(new GsonSerializer())  {
                   @Override
                   public void onResponse(Object object, int id) {
                       handleResponse((FocusList)object, id);
                   }

                   @Override
                   public void onError(Call call, Exception e, int id) {
                       // On failure the flag and the header are reset first so another pull or
                       // scroll can retry. loadMoreFailed is called only when some shops are
                       // already listed. The empty or no-network image and the error message
                       // follow.
                       loading=false;
                       refreshLayout.refreshComplete();
                       if (focusList.size() > 0) {
                           listView.loadMoreFailed();
                       }
                       // 加载失败图片
                       ListEmptyHelper.showNoNetworkImage(Store_PersonActivity.this,
                               focusList, imageView, backgroundLayout);
                       NetworkErrorHandler.showNetworkError(id,e.getMessage(),Store_PersonActivity.this);
                   }

                   public void handleResponse(FocusList response, int id) {
                       // Only code "0" changes the list. Any other code, or a null response,
                       // leaves the rows as they were but still closes the header and clears
                       // loading.
                       if(response!=null&&response.getCode().equals("0")){
                           if (isRefresh) {
                               // Cleared only for a first-page load, so load-more pages are
                               // appended.
                               focusList.clear();
                           }
                           // If data or its list is missing, the exception is caught and the
                           // adapter is still notified. A cleared first page then shows as empty
                           // instead of stale rows.
                           try {
                               focusList.addAll(response.getData().getList());
                               adapter.notifyDataSetChanged();
                               // Receives hasNextPage and the empty-shop drawable to decide
                               // between the list, the empty image and further paging.
                               ListEmptyHelper.updateListState(focusList,
                                       imageView, backgroundLayout, listView, response.getData().getHasNextPage(),
                                       getResources().getDrawable(R.mipmap.un_shop));
                           } catch (Exception e) {
                               e.printStackTrace();
                               adapter.notifyDataSetChanged();
                           }
                       }
                       // Runs for every response, successful or not.
                       refreshLayout.refreshComplete();
                       loading=false; 
                   }
               });
    }



    @Override
    protected void onResume() {
        super.onResume();
        // A "Login" preference of "1" marks a login that has just finished. The list is fetched
        // from start 0 only if it is empty. The flag is then removed so this happens once.
        if (LoginPrefs.getString(this, "Login", "").equals("1") ) {
            //这里判断是否登陆了
            if (focusList.size()>0) {
            }else{
                requestList(app.getToken(), keyword,app.getCityId(),app.getCityLevel(), 0);
            }
            // 清空保存的登录状态
            LoginPrefs.remove(this, "Login");
           
            
        } 
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests still tagged with this activity so their callbacks don't touch
        // destroyed views.
        OkHttpUtils.getInstance().cancelTag(this);  
    }


    /**
     * 滚动监听
     */
    @Override
    public void onScroll(int oldScrollY, int newScrollY) {
        // The button appears once the list is scrolled at least two screen heights, for example
        // 3840 px on a 1920 px-high screen. Show or hide runs on every scroll event.
        if (newScrollY >= screenHeight*2) {
            scrollTopHelper.show(Store_PersonActivity.this, backTopButton);
            backTopButton.setVisibility(View.VISIBLE);
        } else {
            backTopButton.setVisibility(View.GONE);
            scrollTopHelper.hide(Store_PersonActivity.this, backTopButton);
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and follows the same rule as the back button; other keys go to the
        // default handling.
        boolean consume = false;
        // 按下键盘上返回按钮
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (adapter.changed || resultReturned) {
                finishWithResult();
            } else {
                exit();
            }
            consume = true;
        } else {
            consume = super.onKeyDown(keyCode, event);
        }
        return consume;
    }

    /**
     * 带返回值返回
     */
    private void finishWithResult() {
        // The intent carries no extras; the caller gets only RESULT_OK.
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        exit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result marks that a result must be passed back on exit, and reloads the first
        // page after the same 150 ms delay used at startup.
        if (resultCode == RESULT_OK) {
            // 标记有结果返回，退出时带回结果
            resultReturned = true;
            refreshLayout.postDelayed(new  Runnable () {
                @Override
                public void run() {
                    refreshLayout.autoRefresh(true);
                }
            }, 150);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
