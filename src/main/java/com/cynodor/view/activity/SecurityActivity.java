/*
 * Shows the account-and-security screen: the masked phone number, a password row shown only when a
 * phone exists, and whether WeChat, QQ and Weibo are bound. On creation it fetches the server's
 * list of existing third-party bindings and marks each listed platform bound. Tapping an unbound
 * platform starts ShareSDK authorization; the listener copies the returned token and profile into
 * fields, then posts to the handler, which opens a loading dialog and sends the bind request.
 * Tapping a bound platform opens an UnbindDialog that is given the same handler. Throughout,
 * platform code "1" is WeChat, "2" is QQ and "0" is Weibo.
 */
package com.cynodor.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.mob.tools.utils.UIHandler;
import com.cynodor.R;
import com.cynodor.bean.ProtocolBind;
import com.cynodor.bean.ProtocolBindThirdList;
import com.cynodor.bean.ProtocolResultMsg;
import com.cynodor.dialog.ForceBindDialog;
import com.cynodor.dialog.LoadingDialog2;
import com.cynodor.dialog.UnbindDialog;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.request.RequestSigner;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.TextUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.ClickDebounceListener;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * Implements Handler.Callback so that platformActionListener can pass authorization results to
 * this activity's handleMessage through UIHandler.
 */
public class SecurityActivity extends BaseActivity implements Handler.Callback {
    // 文本
    private TextView titleCenter;
    private TextView phoneText;
    private TextView passwordText;
    private TextView wechatText;
    private TextView qqText;
    private TextView weiboText;
    // 点击事件
    private RelativeLayout phoneLayout;
    private RelativeLayout passwordLayout;
    private RelativeLayout wechatLayout;
    private RelativeLayout qqLayout;
    private RelativeLayout weiboLayout;

    // 返回
    private ImageView backButton;

    // 存储用户电话号码
    private String phone;
    // 布局
    private LinearLayout passwordLinearLayout;
    // 解绑确认对话框
    private UnbindDialog confirmDialog;

    /**
     * The handler creates bindLoadingDialog on message 14 and reuses it on 16 and 11; it creates
     * unbindLoadingDialog on 1457 and reuses it on 18 and 12.
     */
    private LoadingDialog2 bindLoadingDialog;
    private LoadingDialog2 unbindLoadingDialog;

    /**
     * On each row tap these flags choose between starting authorization and opening the unbind
     * dialog. The server list and a successful bind set them; refreshBindState flips them after an
     * unbind.
     */
    private boolean weixinBound = false;
    private boolean qqBound = false;
    private boolean weiboBound = false;

    private String weixinUnbindTitle;
    private String weixinUnbindMsg;
    private String qqUnbindTitle;
    private String qqUnbindMsg;
    private String weiboUnbindTitle;
    private String weiboUnbindMsg;
    /**
     * Code of the platform row tapped last. Handler messages 14, 16, 18 and 23232 read it after
     * the network calls return, so they use whatever value it holds when they run.
     */
    private String authPlatform = "";

    /**
     * Server ids of existing bindings, passed to UnbindDialog as the auth id to remove; empty
     * until the list or a bind fills them.
     */
    private String weixinAuthId = "";
    private String qqAuthId = "";
    private String weiboAuthId = "";

    // 用户信息
    private String accessToken;
    private long expireIn;
    private String userId;
    private String userIcon;
    private String userName;
    /**
     * Sent as is_bind: message 14 sets it to "0" and message 23232 sets it to "1" before each bind
     * request.
     */
    private String bindFlag = "0";
    private String unionId = "";
    /**
     * Id returned by a successful bind; message 16 stores it as the platform's auth id so a later
     * unbind can name it.
     */
    private String thirdBindId;

    private DDApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ShareSDK is initialised before the click listener looks up any platform. app must be set
        // before initViews reads the phone and before the token is read for the list request.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security);
        ShareSDK.initSDK(this);
        app = (DDApplication) getApplication();
        initViews();
        loadThirdBindList(app.getToken());
    }

    private void initViews() {
        titleCenter = (TextView) findViewById(R.id.title_center);
        backButton = (ImageView) findViewById(R.id.back);
        titleCenter.setText(R.string.security_center);

        phoneText = (TextView) findViewById(R.id.phone_text);
        passwordText = (TextView) findViewById(R.id.password_text);
        wechatText = (TextView) findViewById(R.id.Wechat_text);
        qqText = (TextView) findViewById(R.id.QQ_text);
        weiboText = (TextView) findViewById(R.id.weibo_text);

        phoneLayout = (RelativeLayout) findViewById(R.id.phone_layout);
        passwordLayout = (RelativeLayout) findViewById(R.id.password_layout);
        passwordLinearLayout = (LinearLayout) findViewById(R.id.password_linerlayout);
        wechatLayout = (RelativeLayout) findViewById(R.id.Wechat_layout);
        qqLayout = (RelativeLayout) findViewById(R.id.QQ_layout);
        weiboLayout = (RelativeLayout) findViewById(R.id.weibo_layout);

        backButton.setOnClickListener(clickListener);
        phoneLayout.setOnClickListener(clickListener);
        passwordLayout.setOnClickListener(clickListener);
        wechatLayout.setOnClickListener(clickListener);
        qqLayout.setOnClickListener(clickListener);
        weiboLayout.setOnClickListener(clickListener);

        // With a phone, it is shown through TextUtil.maskPhone and the password row appears; with
        // none, the password row is hidden. onActivityResult repeats this branching after a phone
        // is bound or changed.
        phone = app.getPhone();
        if (!StringUtil.isEmpty(phone)) {
            phoneText.setText(TextUtil.maskPhone(phone));
            passwordLinearLayout.setVisibility(View.VISIBLE);
        } else {
            passwordLinearLayout.setVisibility(View.GONE);
            phoneText.setText("未绑定");
        }

        // The unbind titles and messages are loaded once here and handed to UnbindDialog for the
        // platform tapped.
        weixinUnbindTitle = getResources().getString(R.string.unbind_weixin_title);
        weixinUnbindMsg = getResources().getString(R.string.unbind_weixin_msg);
        qqUnbindTitle = getResources().getString(R.string.unbind_qq_title);
        qqUnbindMsg = getResources().getString(R.string.unbind_qq_msg);
        weiboUnbindTitle = getResources().getString(R.string.unbind_weibo_title);
        weiboUnbindMsg = getResources().getString(R.string.unbind_weibo_msg);
    }

    // 获得第三方绑定列表
    private void loadThirdBindList(String token) {
        // Only the token is signed and sent; each entry in the reply carries a platform code and a
        // binding id.
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        OkHttpUtils
                .postString()
                .tag(this)
                .url("https://api.shop.example/v1/bind/third/list/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback<ProtocolBindThirdList>(new GsonSerializer()) {

                    @Override
                    public void onResponse(ProtocolBindThirdList response, int id) {
                        handleThirdList(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), SecurityActivity.this);
                    }

                    public void handleThirdList(ProtocolBindThirdList response, int id) {
                        dismissLoading();
                        // Only code "0" updates the rows. Any other code, or a null response,
                        // leaves the rows and bound flags unchanged. If the data list or an
                        // entry's platform code is null, showThirdBindings throws, and this catch
                        // keeps the exception from leaving the callback.
                        if (response != null && response.getCode().equals("0")) {
                            try {
                                showThirdBindings(response.getData());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    // 绑定第三方账号
    private void bindThirdAccount(String appToken, String isBind, String openId, String nickName, String profileImage,
                                  String wcAccessToken, Long expireIn, String unionId, String authPlatform) {

        // Sends the authorized account's user id as openid, with its nickname, avatar, token,
        // expiry and unionid, plus the platform code. isBind carries bindFlag.
        Map<String, Object> params = new HashMap<>();
        params.put("token", appToken);
        params.put("is_bind", isBind);
        params.put("openid", openId);
        params.put("nickname", nickName);
        params.put("profile_image", profileImage);
        params.put("access_token", wcAccessToken);
        params.put("expire_in", expireIn);
        params.put("unionid", unionId);
        params.put("auth_platform", authPlatform);
        OkHttpUtils
                .postString()
                .tag(this)
                .url("https://api.shop.example/v1/bind/third/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback<ProtocolBind>(new GsonSerializer()) {

                    @Override
                    public void onResponse(ProtocolBind response, int id) {
                        handleBind(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Message 11 closes the bind loading dialog that message 14 opened.
                        handler.sendEmptyMessage(11);
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), SecurityActivity.this);
                    }

                    public void handleBind(ProtocolBind response, int id) {
                        if (response != null) {
                            // Example: a WeChat bind returns code "0" with a data id. thirdBindId
                            // takes that id. Message 16 then shows success and records WeChat as
                            // bound with the id. Message 11 closes the dialog 1000 ms later.
                            if (response.getCode().equals("0")) { // 绑定成功
                                thirdBindId = response.getData().getId();
                                handler.sendEmptyMessage(16);

                            } else if (response.getCode().equals("20033")) {// 账号已经绑定
                                handler.sendEmptyMessageDelayed(11, 0);
                                ForceBindDialog bindDialog = new ForceBindDialog(SecurityActivity.this, handler,
                                        getResources().getString(R.string.already_bind));
                                bindDialog.show();
                            } else {
                                handler.sendEmptyMessageDelayed(11, 0);
                                ToastUtil.showToast(SecurityActivity.this, response.getMsg());
                            }
                        } else {
                            // A null response only closes the loading dialog, with no message
                            // shown.
                            handler.sendEmptyMessageDelayed(11, 0);
                        }
                    }
                });
    }

    // 解除绑定第三方账号
    private void unbindThirdAccount(String token, String authPlatform, String authId) {
        // authId is the server id of the binding to remove, read from the bundle of message 1457.
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("auth_platform", authPlatform);
        params.put("auth_id", authId);
        OkHttpUtils
                .postString()
                .tag(this)
                .url("https://api.shop.example/v1/unbind/third/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback<ProtocolResultMsg>(new GsonSerializer()) {

                    @Override
                    public void onResponse(ProtocolResultMsg response, int id) {
                        handleUnbind(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Message 12 closes the unbind loading dialog that message 1457 opened.
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), SecurityActivity.this);
                        handler.sendEmptyMessage(12);
                    }

                    public void handleUnbind(ProtocolResultMsg response, int id) {
                        if (response != null) {
                            // The server's message is shown on both success and failure. Code "0"
                            // then posts message 18, which marks the platform unbound.
                            ToastUtil.showToast(SecurityActivity.this, response.getMsg());
                            if (response.getCode().equals("0")) { // 解绑成功
                                handler.sendEmptyMessage(18);
                            } else {
                                handler.sendEmptyMessageDelayed(12, 0);
                            }
                        } else {
                            handler.sendEmptyMessageDelayed(12, 0);
                        }
                    }
                });
    }

    private void showThirdBindings(List<ProtocolBindThirdList.Data> thirdList) {
        // Each entry marks one platform bound with its id. Codes other than "0", "1" and "2" match
        // no case and are ignored. A platform listed twice keeps the later id.
        for (int i = 0; i < thirdList.size(); i++) {
            setPlatformBound(thirdList.get(i).getPlatform(), thirdList.get(i).getId());
        }
    }

    // 设置绑定状态并显示
    private void setPlatformBound(String authPlatform, String authId) {
        switch (authPlatform) {
            case "1":
                weixinAuthId = authId;
                weixinBound = true;
                wechatText.setText("已绑定");
                break;
            case "2":
                qqAuthId = authId;
                qqBound = true;
                qqText.setText("已绑定");
                break;
            case "0":
                weiboAuthId = authId;
                weiboBound = true;
                weiboText.setText("已绑定");
                break;
        }
    }

    // 切换绑定状态并显示
    private void refreshBindState(String authPlatform) {
        // Flips the stored state rather than setting a fixed one. Message 18 calls it after a
        // successful unbind to turn a bound platform into an unbound one. The platform's auth id
        // field keeps its old value.
        switch (authPlatform) {
            case "1":
                if (weixinBound) {
                    weixinBound = false;
                    wechatText.setText("未绑定");
                } else {
                    weixinBound = true;
                    wechatText.setText("已绑定");
                }
                break;
            case "2":
                if (qqBound) {
                    qqBound = false;
                    qqText.setText("未绑定");
                } else {
                    qqBound = true;
                    qqText.setText("已绑定");
                }
                break;
            case "0":
                if (weiboBound) {
                    weiboBound = false;
                    weiboText.setText("未绑定");
                } else {
                    weiboBound = true;
                    weiboText.setText("已绑定");
                }
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Receives what platformActionListener posts through UIHandler: 1 for success, -1 for
        // failure, 2 for cancel. Whatever the result, all three platform rows are enabled again,
        // which undoes the setEnabled(false) done when authorization started.
        switch (msg.what) {
            case 1:
                ToastUtil.showToast(this, "授权成功");
                break;
            case -1:
                ToastUtil.showToast(this, "授权失败");
                break;
            case 2:
                ToastUtil.showToast(this, "授权取消");
                break;
        }
        wechatLayout.setEnabled(true);
        qqLayout.setEnabled(true);
        weiboLayout.setEnabled(true);
        return false;
    }

    /**
     * Created in a field initializer of the activity, so it runs on the main thread. Message 14
     * opens the bind dialog and binds with "0". Message 16 records success and closes via 11 after
     * 1000 ms. Message 1457 opens the unbind dialog and unbinds using its bundle's auth_platform
     * and auth_id. Message 18 flips the state and closes via 12 after 1000 ms. Message 23232 binds
     * again with "1".
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 14:
                    bindLoadingDialog = new LoadingDialog2(SecurityActivity.this);
                    bindLoadingDialog.updateState("3", "绑定中!");
                    bindLoadingDialog.show();
                    bindFlag = "0";
                    bindThirdAccount(app.getToken(), bindFlag, userId, userName, userIcon, accessToken, expireIn, unionId, authPlatform);
                    break;
                case 16:
                    bindLoadingDialog.updateState("2", "绑定成功!");
                    setPlatformBound(authPlatform, thirdBindId);
                    handler.sendEmptyMessageDelayed(11, 1000);
                    break;
                case 11:
                    bindLoadingDialog.dismiss();
                    break;
                case 12:
                    unbindLoadingDialog.dismiss();
                    break;
                case 18:
                    unbindLoadingDialog.updateState("1", "解除绑定成功");
                    unbindLoadingDialog.show();
                    // Uses authPlatform, the row tapped last, not the auth_platform carried in
                    // message 1457's bundle.
                    refreshBindState(authPlatform);
                    handler.sendEmptyMessageDelayed(12, 1000);
                    break;
                case 1457:
                    unbindLoadingDialog = new LoadingDialog2(SecurityActivity.this);
                    unbindLoadingDialog.updateState("3", "正在解除绑定");
                    unbindLoadingDialog.show();
                    Bundle bundle = msg.getData();
                    unbindThirdAccount(app.getToken(), bundle.getString("auth_platform"), bundle.getString("auth_id"));
                    break;
                case 23232:
                    bindFlag = "1";
                    bindThirdAccount(app.getToken(), bindFlag, userId, userName, userIcon, accessToken, expireIn, unionId, authPlatform);
                    break;
            }
        }
    };

    /**
     * The phone row opens phone binding when no phone is stored; otherwise it passes the current
     * phone to the change screen. Both use request code 0, which onActivityResult handles.
     */
    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.phone_layout:
                    if (StringUtil.isEmpty(phone)) {
                        showActivityForResult(SecurityActivity.this, BindPhoneActivity.class, 0);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("phone", phone);
                        showActivityForResult(SecurityActivity.this, ModifyPhoneActivity.class, bundle, 0);
                    }
                    break;
                case R.id.Wechat_layout:
                    // Each platform row sets authPlatform first, so the dialog and the later
                    // handler messages see its code. A bound row asks to unbind. An unbound row
                    // disables itself until handleMessage enables it again.
                    authPlatform = "1";
                    if (weixinBound) {
                        confirmDialog = new UnbindDialog(SecurityActivity.this, handler, weixinUnbindTitle, weixinUnbindMsg, authPlatform, weixinAuthId);
                        confirmDialog.show();
                    } else {
                        wechatLayout.setEnabled(false);
                        Platform weChat = ShareSDK.getPlatform(Wechat.NAME);
                        // A saved authorization is removed first so the user authorizes afresh.
                        // showUser(null) then asks for the account data and reports back through
                        // platformActionListener.
                        if (weChat.isAuthValid()) {
                            weChat.removeAccount(true);
                        }
                        weChat.SSOSetting(false);
                        // 获取数据
                        weChat.setPlatformActionListener(platformActionListener);
                        weChat.showUser(null);
                    }
                    break;
                case R.id.QQ_layout:
                    authPlatform = "2";
                    if (qqBound) {
                        confirmDialog = new UnbindDialog(SecurityActivity.this, handler, qqUnbindTitle, qqUnbindMsg, authPlatform, qqAuthId);
                        confirmDialog.show();
                    } else {
                        qqLayout.setEnabled(false);
                        // 根据平台名称，构造一个平台对象
                        Platform qq = ShareSDK.getPlatform(QQ.NAME);
                        if (qq.isAuthValid()) {
                            qq.removeAccount(true);
                        }
                        qq.SSOSetting(false);
                        // 获取数据
                        qq.setPlatformActionListener(platformActionListener);
                        qq.showUser(null);
                    }
                    break;
                case R.id.weibo_layout:
                    authPlatform = "0";
                    if (weiboBound) {
                        confirmDialog = new UnbindDialog(SecurityActivity.this, handler, weiboUnbindTitle, weiboUnbindMsg, authPlatform, weiboAuthId);
                        confirmDialog.show();
                    } else {
                        weiboLayout.setEnabled(false);
                        // 根据平台名称，构造一个平台对象
                        Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                        if (weibo.isAuthValid()) {
                            weibo.removeAccount(true);
                        }
                        weibo.SSOSetting(false);
                        // 获取数据
                        weibo.setPlatformActionListener(platformActionListener);
                        weibo.showUser(null);
                    }
                    break;
                case R.id.password_layout:
                    showActivity(SecurityActivity.this, ModifyPasswordActivity.class);
                    break;
                case R.id.back:
                    exit();
                    break;

            }

        }
    };
    /**
     * Every outcome reaches this activity's handleMessage through UIHandler. On success the
     * account data is also copied into fields, and message 14 starts the bind.
     */
    private PlatformActionListener platformActionListener = new PlatformActionListener() {

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            // 失败
            UIHandler.sendEmptyMessage(-1, SecurityActivity.this);
        }

        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            // 成功
            accessToken = platform.getDb().getToken();
            expireIn = platform.getDb().getExpiresIn();
            userId = platform.getDb().getUserId();
            userIcon = platform.getDb().getUserIcon();
            userName = platform.getDb().getUserName();
            // unionid is read by key from the platform's stored data, unlike the other values,
            // which have their own getters.
            unionId = platform.getDb().get("unionid");
            // The fields are written before message 14 is posted, so the bind request sent by the
            // handler carries this account's values.
            handler.sendEmptyMessage(14);
            UIHandler.sendEmptyMessage(1, SecurityActivity.this);
        }

        @Override
        public void onCancel(Platform platform, int i) {
            // 取消
            UIHandler.sendEmptyMessage(2, SecurityActivity.this);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK result that has data and request code 0 updates the phone. An empty
        // returned phone hides the password row again and shows the row as not bound.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                if (requestCode == 0) { // 绑定或修改手机号返回
                    phone = data.getStringExtra("phone");
                    if (!StringUtil.isEmpty(phone)) {
                        phoneText.setText(TextUtil.maskPhone(phone));
                        passwordLinearLayout.setVisibility(View.VISIBLE);
                    } else {
                        passwordLinearLayout.setVisibility(View.GONE);
                        phoneText.setText("未绑定");
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * These lifecycle overrides add nothing to BaseActivity's behaviour.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
