/*
 * Shows one shop's details. onCreate reads the shop id from the launching intent, builds the views
 * and requests the shop from the server with the current token. A successful reply is kept in
 * storeDetail, its certification tags replace the adapter's list, and showStoreDetail fills the
 * texts. Click handlers are attached only to fields that have values, and they open map
 * navigation, a call-confirmation dialog or the shop's web address. The dialog's handler opens the
 * dialer. Requests are tagged with the activity and cancelled in onDestroy, and a "Login" flag in
 * LoginPrefs triggers one reload on resume.
 */
package com.cynodor.view.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.adapter.ShopAuthAdapter;
import com.cynodor.bean.ProtocolStoreDetail;
import com.cynodor.dialog.NormalDialog;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.MapNavigator;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.tools.LogUtil;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.Store_ExpandableTextView;
import com.cynodor.view.widget.flaglayout.FlowTagLayout;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

public class StoreDetailActivity extends BaseActivity {
    private TextView titleText;
    private ImageView backButton;
    private ImageView shopImage;
    private TextView shopNameText;
    private TextView addressText;
    private TextView noticeText;
    private Store_ExpandableTextView aboutText;
    private LinearLayout moreLayout;
    private TextView telText;
    private TextView urlText;
    /**
     * This is "" when the intent has extras but no shop_id, and it stays null when the intent has
     * no extras at all.
     */
    private String shopId;
    private FlowTagLayout tagLayout;
    private ShopAuthAdapter adapter;
    /**
     * The adapter gets this same list, so it is cleared and refilled in place, never replaced, for
     * the adapter to see new tags after notifyDataSetChanged.
     */
    private List<ProtocolStoreDetail.Data.ShopAuth> shopAuthList = new ArrayList<>();
    private DDApplication app;
    /**
     * Stays null until the first reply with code "0".
     */
    private ProtocolStoreDetail storeDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_detail);
        app = (DDApplication) getApplication();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            shopId = bundle.getString("shop_id", "");
        }
        initViews();
        // The loading view is dismissed in both the response and the error callback of
        // loadStoreDetail.
        showLoading();
        loadStoreDetail(app.getToken(), shopId);
    }

    private void initViews() {
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(clickListener);
        titleText = findViewById(R.id.title_center);
        titleText.setText(R.string.shop_detail);
        shopImage = findViewById(R.id.shop_img);
        shopNameText = findViewById(R.id.shop_name);
        addressText = findViewById(R.id.shop_detail_address_txt);
        noticeText = findViewById(R.id.shop_detail_notice_txt);
        aboutText = findViewById(R.id.shop_detail_about_txt);
        moreLayout = findViewById(R.id.win_more_ll);
        moreLayout.setVisibility(View.GONE);
        telText = findViewById(R.id.shop_detail_tel_txt);
        urlText = findViewById(R.id.shop_detail_url_txt);
        tagLayout = findViewById(R.id.single_click_flow_layout);
        adapter = new ShopAuthAdapter(this, shopAuthList);
        tagLayout.setAdapter(adapter);
    }

    /**
     * Debounced clicks. Address, phone and URL listeners are attached only after a successful load
     * (phone and URL with non-empty values), so storeDetail is set when they fire.
     */
    ClickDebounceListener clickListener = new ClickDebounceListener() {

        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.shop_detail_address_txt:
                    // Navigation starts only when the map app's package is installed, using the
                    // coordinates from the last loaded reply. Otherwise a toast asks the user to
                    // install it.
                    if (MapNavigator.isAppInstalled(StoreDetailActivity.this, "com.autonavi.minimap")) {
                        MapNavigator.navigate(StoreDetailActivity.this, "sampleapp", null,
                                storeDetail.getData().getLat(), storeDetail.getData().getLon(), "0", "0");
                    } else {
                        ToastUtil.showToast(StoreDetailActivity.this, "请先安装高德地图");
                    }
                    break;
                case R.id.shop_detail_tel_txt:
                    // The dialog receives dialHandler and the phone number, so dialing happens
                    // only through that handler after the user confirms.
                    NormalDialog hintDialog = new NormalDialog(
                            StoreDetailActivity.this, dialHandler, storeDetail.getData().getTelephone(), getResources()
                            .getString(R.string.call_phone));
                    hintDialog.show();
                    break;
                case R.id.shop_detail_url_txt:
                    // The try keeps a missing URL entry, an unparsable address or a failed
                    // activity start from crashing the screen.
                    try {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(storeDetail.getData().getShop_url().get(0).getUrl());
                        intent.setData(content_url);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.back:
                    exit();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 获取商家详情
     */
    private void loadStoreDetail(String token, String activity_id) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("shop_id", shopId);
        OkHttpUtils
                .postString()
                .tag(this)
                .url("https://api.shop.example/v1/shop/details/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(
                        RequestSigner.sign
                                (this, params)

                )
                .build()
                .execute(new FastCallback<ProtocolStoreDetail>(new GsonSerializer()) {
                    @Override
                    public void onResponse(ProtocolStoreDetail response, int id) {
                        // The loading view is dismissed before any check, so it closes for null
                        // replies and failure codes too.
                        dismissLoading();
                        if (response != null) {
                            if (response.getCode().equals("0")) {
                                try {
                                    storeDetail = response;
                                    LogUtil.logError("info", "list.size():" + response.getData().getShop_auth().size());
                                    // 重新加载时替换旧的认证标签
                                    shopAuthList.clear();
                                    // Clearing first means a reload replaces the tags rather than
                                    // adding duplicates.
                                    shopAuthList.addAll(response.getData().getShop_auth());
                                    showStoreDetail(response.getData());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // This runs even when the load failed, so the tag view is refreshed with
                        // the unchanged list.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        // The request id and exception message go to the shared error handler,
                        // which decides what the user sees.
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), StoreDetailActivity.this);

                    }


                });
    }


    @Override
    protected void onResume() {
        super.onResume();
        String shop_id;
        // A reload happens only while the "Login" preference is "1". Removing it afterwards means
        // later resumes do not reload again until the preference is set again.
        if (LoginPrefs.getString(this, "Login", "").equals("1")) {

            shop_id = "";
            loadStoreDetail(((DDApplication) getApplication()).getToken(), shop_id);
            LoginPrefs.remove(this, "Login");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests tagged with this activity are cancelled, so their callbacks do not update views
        // after the screen is gone.
        OkHttpUtils.getInstance().cancelTag(this);
    }

    /**
     * 显示商家详情
     */
    private void showStoreDetail(ProtocolStoreDetail.Data data) {
        // One try covers all fields, so a null list or value stops rendering part-way. Fields set
        // before the failure keep their new text.
        try {
            Glide.with(this).load(data.getHead_img_little())
                    .dontAnimate().placeholder(R.mipmap.default_try).into(shopImage);
            shopNameText.setText(data.getShop_name());
            // Paint.setFlags replaces every paint flag, so anti-aliasing is turned back on right
            // after the underline is set.
            addressText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            addressText.setText(data.getLocation());
            addressText.setOnClickListener(clickListener);
            addressText.getPaint().setAntiAlias(true);// 抗锯齿

            if (!StringUtil.isEmpty(data.getSynopsis())) {
                aboutText.bindText(data.getSynopsis(), 0);
            } else {
                aboutText.setText("暂无简介");
            }
            if (!StringUtil.isEmpty(data.getTelephone())) {
                telText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                telText.setText(data.getTelephone());
                telText.setOnClickListener(clickListener);
            } else {
                telText.setText(R.string.untel);
            }
            telText.getPaint().setAntiAlias(true);// 抗锯齿
            // Only the first URL is shown and made clickable, which matches the URL click case
            // reading index 0.
            if (data.getShop_url().size() > 0) {
                urlText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                urlText.setText(data.getShop_url().get(0).getUrl());
                urlText.setOnClickListener(clickListener);
            } else {
                urlText.setText(R.string.unurl);
            }
            urlText.getPaint().setAntiAlias(true);// 抗锯齿
            // Only the first notice entry is shown. An empty list shows the no-notice string.
            if (data.getShop_affiche().size() > 0) {
                noticeText.setText(data.getShop_affiche().get(0).getAffiche());
            } else {
                noticeText.setText(R.string.unadvertising);
            }
            noticeText.getPaint().setAntiAlias(true);// 抗锯齿

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Given to NormalDialog as its handler. On message 13432 it opens the dialer with a tel: URI,
     * after checking again that a reply and a phone number exist. ACTION_DIAL only fills in the
     * number and does not place the call.
     */
    Handler dialHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 13432:
                    if (storeDetail != null && !StringUtil.isEmpty(storeDetail.getData().getTelephone())) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        Uri data = Uri.parse("tel:" + storeDetail.getData().getTelephone());
                        intent.setData(data);
                        startActivity(intent);
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
