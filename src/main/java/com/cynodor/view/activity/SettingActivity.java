/*
 * Builds the settings screen. It sends each row to its target: web pages for help, business
 * cooperation and about, or the screens for feedback, update check, addresses, message settings
 * and account security. It also handles cache clearing and logout. The logout, address,
 * message-setting and security rows appear only when isAutoLogin() is true. Clearing the cache and
 * logging out each open a confirmation dialog that is given cacheHandler; the handler does the
 * work on message 1232 or message 1. The cache size is shown when the screen is created and read
 * again after clearing.
 */
package com.cynodor.view.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.cynodor.R;
import com.cynodor.dialog.PositionSureCancelDialog;
import com.cynodor.dialog.SureCancelDialog;
import com.cynodor.network.LoginPrefs;
import com.cynodor.tools.CacheUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.ActivityRegistry;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.zhy.http.okhttp.OkHttpUtils;

public class SettingActivity extends BaseActivity implements android.view.View.OnClickListener{

    private RelativeLayout faqLayout;
    private RelativeLayout feedbackLayout;
    private RelativeLayout businessLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout messageSettingLayout;
    private RelativeLayout checkUpdateLayout;
    private RelativeLayout addressLayout;
    private RelativeLayout clearCacheLayout;
    private RelativeLayout securityLayout;
    private RelativeLayout logoutLayout;

    private ImageView backButton;
    private TextView titleCenter;
    private TextView cacheSizeView;
    private String cacheSize;

    private Button logoutButton;
    private DDApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        app = (DDApplication) getApplication();
        initViews();
        initListeners();
        showCacheSize();
    }

    private void initListeners(){
        faqLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        businessLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        messageSettingLayout.setOnClickListener(this);
        checkUpdateLayout.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);
        securityLayout.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    private void initViews(){
        backButton = (ImageView) findViewById(R.id.back);
        titleCenter = (TextView) findViewById(R.id.title_center);
        titleCenter.setText(R.string.setting);
        faqLayout =  (RelativeLayout) findViewById(R.id.faq_relativelayout);
        feedbackLayout = (RelativeLayout) findViewById(R.id.feedback_relativelayout);
        businessLayout = (RelativeLayout) findViewById(R.id.business_cooperation_relativelayout);
        aboutLayout = (RelativeLayout) findViewById(R.id.about_us_relativelayout);
        messageSettingLayout = (RelativeLayout) findViewById(R.id.message_setting_relativelayout);
        checkUpdateLayout = (RelativeLayout) findViewById(R.id.check_update_relativelayout);
        clearCacheLayout = (RelativeLayout) findViewById(R.id.clear_cache_relativelayout);
        addressLayout = (RelativeLayout) findViewById(R.id.address_relativelayout);
        securityLayout = (RelativeLayout) findViewById(R.id.security_relativelayout);
        logoutLayout = (RelativeLayout) findViewById(R.id.logout_layout);
        cacheSizeView = (TextView) findViewById(R.id.cache_size);
        logoutButton = (Button) findViewById(R.id.logout);

        // Login state is read only here during onCreate, so these rows keep their visibility until
        // the activity is created again.
        if (!isAutoLogin()) {
            logoutLayout.setVisibility(View.GONE);
            addressLayout.setVisibility(View.GONE);
            messageSettingLayout.setVisibility(View.GONE);
            securityLayout.setVisibility(View.GONE);
        } else {
            logoutLayout.setVisibility(View.VISIBLE);
            addressLayout.setVisibility(View.VISIBLE);
            messageSettingLayout.setVisibility(View.VISIBLE);
            securityLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.faq_relativelayout: // 帮助
                // The three web rows differ only in the home_url they pass to WebActivity.
                Bundle bundle = new Bundle();
                bundle.putString("home_url", "https://api.shop.example/v1/h5/common/problem/");
                showActivity(SettingActivity.this, WebActivity.class, bundle);
                break;
            case R.id.feedback_relativelayout:
                showActivity(SettingActivity.this, SuggestActivity.class);
                break;
            case R.id.business_cooperation_relativelayout:  // 商务合作
                Bundle bundle2 = new Bundle();
                bundle2.putString("home_url", "https://api.shop.example/v1/h5/business/cooperation/");
                showActivity(SettingActivity.this, WebActivity.class, bundle2);
                break;
            case R.id.about_us_relativelayout: // 关于我们
                Bundle bundle3 = new Bundle();
                bundle3.putString("home_url", "https://api.shop.example/v1/h5/app/about/");
                showActivity(SettingActivity.this, WebActivity.class, bundle3);
                break;
            case R.id.check_update_relativelayout: // 检查更新
                showActivity(SettingActivity.this, CheckVersionActivity.class);
                break;
            case R.id.clear_cache_relativelayout: // 清除缓存
                // The dialog is given cacheHandler; the cache is cleared only when message 1232
                // reaches that handler.
                SureCancelDialog hintDialog = new SureCancelDialog(SettingActivity.this, "确定要清除缓存吗？", cacheHandler);
                hintDialog.show();
                break;
            case R.id.address_relativelayout: // 收货地址
                Bundle bundle1 = new Bundle();
                bundle1.putString("detail_or_info", "2");
                showActivity(SettingActivity.this, AddressListActivity.class, bundle1);
                break;
            case R.id.message_setting_relativelayout: // 消息设置
                showActivity(SettingActivity.this, MsgSettingActivity.class);
                break;
            case R.id.security_relativelayout: // 账号与安全
                showActivity(SettingActivity.this, SecurityActivity.class);
                break;
            case R.id.logout: // 退出登陆
                // The logout confirmation also receives cacheHandler; message 1 on it performs the
                // logout.
                PositionSureCancelDialog normalDialog = new PositionSureCancelDialog(SettingActivity.this, getResources().getString(R.string.logout_hint), cacheHandler, 0);
                normalDialog.show();
                break;
            case R.id.back:
                exit();
                break;
        }
    }

    /**
     * If reading the cache size throws, the error is printed and the view keeps its previous text.
     */
    public void showCacheSize() {
        try {
            cacheSize = CacheUtil.getCacheSize(getApplicationContext());
            cacheSizeView.setText(cacheSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Handler cacheHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1232:
                    // Clears the cache, then reads the size again so the row shows the new value.
                    CacheUtil.clearCache(getApplicationContext());
                    showCacheSize();
                    ToastUtil.showToast(SettingActivity.this, "清除成功");
                    break;
                case 1:
                    try {
                        // Steps in order: unbind the push alias for app.getUid(), remove the
                        // bindalias pref, clear user data and turn auto-login off. Next, refresh
                        // the home and message-center screens if they are registered, then close
                        // this screen. If any step throws, the steps after it, including exit(),
                        // are skipped and the error is printed.
                        PushManager.getInstance().unBindAlias(SettingActivity.this,
                                app.getUid(), true);
                        LoginPrefs.remove(SettingActivity.this, "bindalias");
                        app.clearUserData();
                        setAutoLogin(false);

                        // 更新主页
                        if (ActivityRegistry.getInstance().getHomeActivity() != null) {
                            ActivityRegistry.getInstance().getHomeActivity().onLogout();
                        }

                        // 更新消息中心
                        if (ActivityRegistry.getInstance().getMessageCenterActivity() != null) {
                            ActivityRegistry.getInstance().getMessageCenterActivity().refreshMessageCounts();
                        }

                        exit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any OkHttp request still tagged with this activity once it is destroyed.
        OkHttpUtils.getInstance().cancelTag(this);
    }
}
