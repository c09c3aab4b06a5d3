/*
 * Signs a user in either with area code, phone number and password, or through WeChat, QQ or Weibo
 * authorization via ShareSDK, and then records the session. Clicks pass through a debounced
 * listener. Phone login is validated and posted at once. Third-party login first runs the SDK
 * authorization, whose callbacks become handler messages and end in message 4, which posts the
 * collected token and profile to the server. Both server paths copy the returned user and token
 * into the shared DDApplication, save the account and auto-login flag, bind the push alias,
 * refresh open detail screens and close this screen.
 */
package com.cynodor.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.igexin.sdk.PushManager;
import com.mob.tools.utils.UIHandler;
import com.cynodor.R;
import com.cynodor.account.UserInfo;
import com.cynodor.account.MessageCountDao;
import com.cynodor.account.UserDao;
import com.cynodor.bean.ProtocolLogin;
import com.cynodor.crypto.PasswordHasher;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.tools.LogUtil;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.tools.VersionUtils;
import com.cynodor.view.ActivityRegistry;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.ActivityStack;
import com.cynodor.view.widget.ClickDebounceListener;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * 类描述：用户登录
 *
 */
public class LoginActivity extends BaseActivity implements Handler.Callback {

    /** 界面组件 **/
    private ImageView backButton;

    private TextView titleCenter;

    private EditText areaCodeEdit;

    private EditText phoneEdit;

    private EditText passwordEdit;

    private CheckBox eyeCheckBox;
    private Button loginButton;

    private TextView forgetPassView;
    private TextView registView;
    private ImageView weixinView;
    private ImageView qqView;
    private ImageView weiboView;

    /** HttpPost请求 **/
    private static final String phone_login = "https://api.service.example/v1/login/";
    private static final String third_party_login = "https://api.service.example/v1/third/login/";

    private DDApplication app;

    /** 系统输入管理器 **/
    private InputMethodManager inputMethodManager;

    /** 第三方授权返回的数据 **/
    private String accessToken, userId, userIcon, userName;
    /**
     * Together with the token, user id, icon and name fields declared above, this is filled in
     * onComplete and read only when message 4 is handled, so each third-party login sends whatever
     * the last completed authorization stored.
     */
    private long expiresIn;
    private String intentExtra;
    /**
     * Platform code of the last tapped third-party button: "1" WeChat, "2" QQ, "0" Weibo. It is
     * sent as auth_platform and stored as the login type, while phone login stores "3".
     */
    private String loginType = "";

    /**
     * Saved accounts from UserDao; only the first entry is used, to prefill the phone field.
     */
    private List<UserInfo> accounts = new ArrayList<UserInfo>();

    /**
     * Stays "" until an authorization reads a unionid, and is sent as unionid in the third-party
     * request.
     */
    private String unionId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_page);

        // Must be set before any server response arrives, because both success handlers write the
        // session into it and skip that work when it is null.
        app = (DDApplication) getApplication();
        ShareSDK.initSDK(this);
        accounts = UserDao.queryUserList(this);
        initViews();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The extra is read before hasExtra is checked; when absent it is null, which the back
        // handlers treat as empty when deciding whether to close the order detail screen.
        intentExtra = getIntent().getStringExtra("90002");
        if (getIntent().hasExtra("90002")) {
            // Only this exact value clears the logged-in flag and auto-login; any other value is
            // kept just for the back-button check.
            if (intentExtra.equals("90002")) {
                // 推出登录
                app.setLoggedIn(false);
                setAutoLogin(false);
            }
        }
        // With no saved accounts the phone field stays empty.
        if (accounts.size() > 0) {
            phoneEdit.setText(accounts.get(0).getPhone());
        }
    }

    /**
     * Binds the widgets and routes every clickable view to the shared debounced clickListener; the
     * phone field takes the initial focus.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        titleCenter = (TextView) findViewById(R.id.title_center);
        areaCodeEdit = (EditText) findViewById(R.id.numberEdit);
        phoneEdit = (EditText) findViewById(R.id.phone);
        phoneEdit.requestFocus();
        passwordEdit = (EditText) findViewById(R.id.password);
        eyeCheckBox = (CheckBox) findViewById(R.id.login_eye);
        loginButton = (Button) findViewById(R.id.login_bt);
        forgetPassView = (TextView) findViewById(R.id.forget_pass);
        registView = (TextView) findViewById(R.id.regist);
        weixinView = (ImageView) findViewById(R.id.weixin);
        qqView = (ImageView) findViewById(R.id.qq);
        weiboView = (ImageView) findViewById(R.id.weibo);

        titleCenter.setText(R.string.login);
        backButton.setOnClickListener(clickListener);
        loginButton.setOnClickListener(clickListener);
        forgetPassView.setOnClickListener(clickListener);
        registView.setOnClickListener(clickListener);
        weixinView.setOnClickListener(clickListener);
        qqView.setOnClickListener(clickListener);
        weiboView.setOnClickListener(clickListener);
        // Toggling the eye switches the password field between two input types, shown when checked
        // and masked when not, then moves the selection to the end so the cursor stays after the
        // last character.
        eyeCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    passwordEdit.setInputType(144);
                } else
                {
                    passwordEdit.setInputType(129);
                }
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });
    }

    /**
     * 手机号密码登录
     */
    private void loginWithPhone(String area_code, String phone, final String password) {
        // The area code and phone go in raw and the password hashed; RequestSigner turns the map
        // into the posted text body. The plain password stays captured for the success handler,
        // which stores it in the app.
        Map<String, Object> params = new HashMap<>();
        params.put("code", area_code);
        params.put("phone", phone);
        params.put("password", PasswordHasher.hash(password));
        OkHttpUtils.postString().tag(this).url(phone_login).
                mediaType(MediaType.parse("text/plain; charset=utf-8")).content(
                RequestSigner.sign(this, params)).build().
                execute(new FastCallback(new GsonSerializer()) {
                    @Override
                    public void onResponse(Object o, int id) {
                        handleResponse((ProtocolLogin) o, id);
                    }
                    // On a transport failure the loading indicator is removed and the error shown;
                    // the screen stays open for another try.
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), LoginActivity.this);
                    }
                    // The server message is toasted for any non-null response, but only code "0"
                    // counts as success. A null response just removes the loading indicator.
                    public void handleResponse(ProtocolLogin response, int id) {
                        dismissLoading();
                        if (response != null) {
                            ToastUtil.showToast(LoginActivity.this, response.getMsg());
                            if (response.getCode().equals("0")) {
                                ProtocolLogin.User.UserInfo userInfo = response.getData().getUser_info();
                                ProtocolLogin.User.TokenInfo tokenInfo = response.getData().getToken_info();
                                // All session fields are set inside one try, so an exception
                                // partway, such as missing token_info, leaves later fields unset
                                // and skips saving and alias binding, while the Login preference
                                // below is still written.
                                if (app != null) {
                                    try {
                                        app.setToken(tokenInfo.getToken());
                                        app.setUserId(userInfo.getId());
                                        app.setPhone(userInfo.getPhone());
                                        app.setNickName(userInfo.getNick_name());
                                        app.setHeadLarge(userInfo.getHead_large());
                                        app.setHeadMiddle(userInfo.getHead_middling());
                                        app.setHeadLittle(userInfo.getHead_little());
                                        app.setStatus(userInfo.getStatus());
                                        app.setLoggedIn(true);// 已登录
                                        app.setPassword(password);
                                        app.setLoginType("3");
                                        app.setAreaCode(userInfo.getArea_code());
                                        setAutoLogin(true);// 保存自动登录状态
                                        UserDao.saveUser(LoginActivity.this, app);
                                        MessageCountDao.initCounts(LoginActivity.this, app.getUid());
                                        // The alias is bound only when the stored bindalias value
                                        // differs from the current uid, so signing in again as the
                                        // same user does not repeat the push binding.
                                        if (!LoginPrefs.getString(LoginActivity.this, "bindalias", "").equals(app.getUid())) {
                                            PushManager.getInstance().bindAlias(LoginActivity.this, app.getUid());
                                            LoginPrefs.putString(LoginActivity.this, "bindalias", app.getUid());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    LoginPrefs.putString(LoginActivity.this, "Login", "1");
                                }
                                // Detail screens that are still registered reload so they reflect
                                // the signed-in user before this screen exits.
                                if (ActivityRegistry.getInstance().getWinOrderDetailActivity() != null) {
                                    ActivityRegistry.getInstance().getWinOrderDetailActivity().reloadOrderDetail();
                                }
                                if (ActivityRegistry.getInstance().getDetailsActivity() != null) {
                                    ActivityRegistry.getInstance().getDetailsActivity().reloadDetail();
                                }
                                exit();
                            }
                        }
                    }
                });
    }

    /**
     * 第三方登录
     */
    private void loginWithThirdParty(String openid, String nickname, String profile_image, String access_token, Long expire_in, String unionid, final String auth_platform, String channel) {
        // Every value comes from the SDK authorization read in onComplete; channel is the CHANNEL
        // metadata value supplied by handleMessage.
        Map<String, Object> params = new HashMap<>();
        params.put("openid", openid);
        params.put("nickname", nickname);
        params.put("profile_image", profile_image);
        params.put("access_token", access_token);
        params.put("expire_in", expire_in);
        params.put("unionid", unionid);
        params.put("auth_platform", auth_platform);
        params.put("user_channel", channel);
        OkHttpUtils.postString().tag(this).url(third_party_login).
                mediaType(MediaType.parse("text/plain; charset=utf-8")).content(
                RequestSigner.sign(this, params)).build().
                execute(new FastCallback(new GsonSerializer()) {
                    @Override
                    public void onResponse(Object o, int id) {
                        handleResponse((ProtocolLogin) o, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), LoginActivity.this);
                    }
                    // Same flow as phone login, except that the password is cleared, the login
                    // type comes from auth_platform, and an account without a phone is sent to
                    // binding.
                    public void handleResponse(ProtocolLogin response, int id) {
                        dismissLoading();
                        if (response != null) {
                            ToastUtil.showToast(LoginActivity.this, response.getMsg());
                            if (response.getCode().equals("0")) {
                                ProtocolLogin.User.UserInfo userInfo = response.getData().getUser_info();
                                ProtocolLogin.User.TokenInfo tokenInfo = response.getData().getToken_info();
                                if (app != null) {
                                    try {
                                        app.setToken(tokenInfo.getToken());
                                        app.setUserId(userInfo.getId());
                                        app.setPhone(userInfo.getPhone());
                                        app.setNickName(userInfo.getNick_name());
                                        app.setHeadLarge(userInfo.getHead_large());
                                        app.setHeadMiddle(userInfo.getHead_middling());
                                        app.setHeadLittle(userInfo.getHead_little());
                                        app.setStatus(userInfo.getStatus());
                                        app.setLoggedIn(true);// 已登录
                                        // Third-party accounts have no password here, so an empty
                                        // one replaces any earlier value.
                                        app.setPassword("");
                                        app.setLoginType(auth_platform);
                                        app.setAreaCode(userInfo.getArea_code());
                                        setAutoLogin(true);// 保存自动登录状态
                                        UserDao.saveUser(LoginActivity.this, app);
                                        MessageCountDao.initCounts(LoginActivity.this, app.getUid());
                                        // The phone-binding screen is started before exit() closes
                                        // this one, so the user lands on it after a successful
                                        // login.
                                        if (StringUtil.isEmpty(userInfo.getPhone())) {
                                            showActivity(LoginActivity.this, ThirdBindPhoneActivity.class);
                                        }
                                        if (!LoginPrefs.getString(LoginActivity.this, "bindalias", "").equals(app.getUid())) {
                                            PushManager.getInstance().bindAlias(LoginActivity.this, app.getUid());
                                            LoginPrefs.putString(LoginActivity.this, "bindalias", app.getUid());
                                        }
                                    } catch (Exception e) {

                                    }
                                    LoginPrefs.putString(LoginActivity.this, "Login", "1");
                                }
                                if (ActivityRegistry.getInstance().getWinOrderDetailActivity() != null) {
                                    ActivityRegistry.getInstance().getWinOrderDetailActivity().reloadOrderDetail();
                                }
                                if (ActivityRegistry.getInstance().getDetailsActivity() != null) {
                                    ActivityRegistry.getInstance().getDetailsActivity().reloadDetail();
                                }
                                exit();
                            }
                        }
                    }
                });
    }
    /**
     * Every tap on this screen arrives here through ClickDebounceListener's onDebouncedClick.
     */
    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    try {
                        // The keyboard is hidden first. If no intent extra was given, a registered
                        // order detail screen is also finished, so going back does not return to
                        // it.
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        if (StringUtil.isEmpty(intentExtra)) {
                            if (ActivityRegistry.getInstance().getWinOrderDetailActivity() != null) {
                                ActivityStack.getInstance().finishActivity(WinOrderDetailActivity.class);
                            }
                        }
                        exit();
                        overridePendingTransition(R.anim.to_static, R.anim.out_to_buttom);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.login_bt:
                    // Checks run in this order and stop at the first failure. Only area code 86
                    // enforces a length: with code 86 and phone 1380013800 (ten characters) the
                    // length toast appears and nothing is sent. Other codes accept any non-empty
                    // number.
                    String code = areaCodeEdit.getText().toString();
                    String phonetext = phoneEdit.getText().toString();
                    String passwordtext = passwordEdit.getText().toString();
                    if (StringUtil.isEmpty(code)){
                        showToast(R.string.area_code);
                    } else if (StringUtil.isEmpty(phonetext)){
                        showToast(R.string.phone_unnull);
                    } else if (code.equals("86") && (phoneEdit.length()!=11)) {
                        showToast(R.string.phone_length);
                    } else if (StringUtil.isEmpty(passwordtext)){
                        showToast(R.string.confirm_pass_unnull);
                    } else {
                        // The loading indicator shown here is removed in both the response and
                        // error callbacks of loginWithPhone.
                        showLoading();
                        loginWithPhone(code, phonetext, passwordtext);
                    }
                    break;
                case R.id.forget_pass:// 找回密码
                    showActivity(LoginActivity.this, ForgetPassActivity.class);
                    break;
                case R.id.regist:// 注册
                    // Registering closes the login screen, unlike forgot password, which leaves it
                    // underneath.
                    showActivity(LoginActivity.this, RegistActivity.class);
                    exit();
                    break;
                case R.id.weixin: {
                    // Each platform button records its code, disables itself until handleMessage
                    // re-enables all three, and starts authorization with showUser. WeChat always
                    // discards the stored account first, so authorization runs again each time.
                    loginType = "1";
                    weixinView.setEnabled(false);
                    Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
                    weixin.removeAccount(true);
                    weixin.setPlatformActionListener(platformListener); // 设置授权事件回调
                    weixin.showUser(null);
                }
                    break;
                case R.id.qq: {
                    loginType = "2";
                    qqView.setEnabled(false);
                    Platform qq = ShareSDK.getPlatform(QQ.NAME);
                    // QQ and Weibo drop a still-valid authorization and turn single sign-on off
                    // before requesting the user.
                    if (qq.isAuthValid()) {
                        qq.removeAccount(true);
                    }
                    qq.SSOSetting(false);
                    qq.setPlatformActionListener(platformListener);
                    qq.showUser(null);
                }
                    break;
                case R.id.weibo: {
                    loginType = "0";
                    weiboView.setEnabled(false);
                    Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                    if (weibo.isAuthValid())
                        weibo.removeAccount(true);
                    weibo.SSOSetting(false);
                    weibo.setPlatformActionListener(platformListener);
                    weibo.showUser(null);
                }
                    break;
                default:
                    break;

            }
        }
    };
    /**
     * The SDK callbacks do not touch views. They post message codes through UIHandler to this
     * activity's handleMessage: -1 for error, 1 for complete, 2 for cancel.
     */
    PlatformActionListener platformListener = new PlatformActionListener() {
        @Override
        public void onError(Platform arg0, int arg1, Throwable arg2) {
            UIHandler.sendEmptyMessage(-1, LoginActivity.this);
            LogUtil.logInfo("info", arg2.toString());
        }
        @Override
        public void onComplete(Platform platform, int arg1, HashMap<String, Object> arg2) {
            // Message 1 is queued before the token and profile are read, and message 4 only after
            // the fields are set, so case 4 sees them. A failure while reading leaves that field
            // and the later ones at their previous values. An uptime of 0 is already past, so
            // message 4 is delivered as soon as possible, after message 1.
            UIHandler.sendEmptyMessage(1, LoginActivity.this);
            try {
                accessToken = platform.getDb().getToken(); // 获取授权token
                expiresIn = platform.getDb().getExpiresIn(); // 授权过期时间
                userId = platform.getDb().getUserId(); // 授权用户ID
                userIcon = platform.getDb().getUserIcon(); // 授权用户头像
                userName = platform.getDb().getUserName(); // 授权用户名称
                unionId = platform.getDb().get("unionid");// 授权用户unionid
            } catch (Exception e) {
                e.printStackTrace();
            }
            UIHandler.sendEmptyMessageAtTime(4, 0, LoginActivity.this);
        }
        @Override
        public void onCancel(Platform arg0, int arg1) {
            UIHandler.sendEmptyMessage(2, LoginActivity.this);
        }
    };
    /**
     * Codes -1, 1 and 2 show a toast and re-enable all three platform icons. Code 4 starts the
     * server login with the stored authorization data and the CHANNEL metadata. Other codes are
     * ignored, and false is returned in every case.
     */
    @Override
    public boolean handleMessage(Message msg) {
        int m = msg.what;
        switch (m) {
            case -1:
                ToastUtil.showToast(this, "授权失败");
                weixinView.setEnabled(true);
                qqView.setEnabled(true);
                weiboView.setEnabled(true);
                break;
            case 1:
                ToastUtil.showToast(this, "授权成功");
                weixinView.setEnabled(true);
                qqView.setEnabled(true);
                weiboView.setEnabled(true);
                break;
            case 2:
                ToastUtil.showToast(this, "授权取消");
                weixinView.setEnabled(true);
                qqView.setEnabled(true);
                weiboView.setEnabled(true);
                break;
            case 4:
                showLoading();
                loginWithThirdParty(userId, userName, userIcon, accessToken, expiresIn, unionId, loginType, VersionUtils.getMetaValue(this, "CHANNEL"));
                break;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen leaves the foreground.
        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back mirrors the back button: it closes a registered order detail screen when there was
        // no intent extra, then exits with the slide-out animation. False is returned for every
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (StringUtil.isEmpty(intentExtra)) {
                    if (ActivityRegistry.getInstance().getWinOrderDetailActivity() != null) {
                        ActivityStack.getInstance().finishActivity(WinOrderDetailActivity.class);// 退出之前的订单详情页
                    }
                }
                exit();
                overridePendingTransition(R.anim.to_static, R.anim.out_to_buttom);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
