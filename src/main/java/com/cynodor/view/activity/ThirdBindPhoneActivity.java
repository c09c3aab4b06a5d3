/*
 * Binds a phone number to the signed-in account. The user enters an area code and a number, asks
 * for an SMS code, then submits the code. CountdownTickTimer drives the resend countdown by
 * posting to the handler: what 1 with the milliseconds left on each tick, and -1 at the end. The
 * static countdownMillis holds the remaining time, so a countdown started on one instance of this
 * page resumes on the next. A successful bind stores the returned user fields in the application
 * object, saves them with UserDao, reloads the details page if one is registered and closes this
 * page. The handler also takes a sign-out message that clears the user and opens the login page.
 */
package com.cynodor.view.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.cynodor.R;
import com.cynodor.account.UserDao;
import com.cynodor.bean.ProtocolSms;
import com.cynodor.bean.ProtocolthreeBind;
import com.cynodor.dialog.LoginDialog;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.tools.LogUtil;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.ActivityRegistry;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.CountdownTickTimer;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * 第三方登陆绑定手机号码
 */
public class ThirdBindPhoneActivity extends BaseActivity implements View.OnTouchListener {
    private ImageView backButton;
    private TextView sendSmsView;
    private TextView titleCenter;
    private TextView titleRight;
    private EditText phoneEdit;
    private EditText areaCodeEdit;
    private Button sureButton;
    private EditText codeEdit;
    /**
     * Replaced each time a code is sent successfully or a saved countdown is resumed.
     */
    private CountdownTickTimer countDownTimer;
    /**
     * The value is static, so it outlives this page. 60000 means no countdown is running. Any
     * other value is the time left, kept up to date on each tick and used by resumeCountdown to
     * resume on the next onCreate.
     */
    public static long countdownMillis = 60000;
    private InputMethodManager inputMethodManager;
    private DDApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.third_bind_phone_page);
        // Used to hide the soft keyboard on back, on touch and in onPause.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        app = (DDApplication) getApplication();
        // The order matters: resumeCountdown uses sendSmsView, which initViews
        // assigns.
        initViews();
        resumeCountdown();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        titleCenter = (TextView) findViewById(R.id.title_center);
        titleRight = (TextView) findViewById(R.id.title_right);
        sendSmsView = (TextView) findViewById(R.id.send_sms);
        phoneEdit = (EditText) findViewById(R.id.phone);
        // Puts the cursor in the phone field so input starts there.
        phoneEdit.requestFocus();
        codeEdit = (EditText) findViewById(R.id.verification_code);
        areaCodeEdit = (EditText) findViewById(R.id.numberEdit);
        sureButton = (Button) findViewById(R.id.sure);
        titleCenter.setText(R.string.bind_phone);
        titleRight.setTextColor(getResources().getColor(R.color.home_main_color));
        backButton.setOnClickListener(clickListener);
        sureButton.setOnClickListener(clickListener);
        sendSmsView.setOnClickListener(clickListener);
        titleRight.setOnClickListener(clickListener);
    }

    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    exit();
                    break;
                case R.id.send_sms:
                    String mobile = phoneEdit.getText().toString();
                    String areaCode = areaCodeEdit.getText().toString();
                    // The area code is checked before the number, so only the first missing field
                    // is reported. The send control is disabled only after both checks pass, and
                    // it is enabled again by a failed reply, an error or the end of the countdown.
                    if (StringUtil.isEmpty(areaCode)) {
                        showToast(R.string.area_code);
                        return;
                    }
                    if (StringUtil.isEmpty(mobile)) {
                        showToast(R.string.login_phone_num);
                        return;
                    }
                    sendSmsView.setClickable(false);
                    // The area code gets a leading "+", so "86" is sent as "+86". The type is sent
                    // as "2", as it stands.
                    sendVerificationCode("+" + areaCode, mobile, "2");
                    break;
                case R.id.sure:
                    String numbertext = areaCodeEdit.getText().toString();
                    String phonetext = phoneEdit.getText().toString();
                    String verification_codetext = codeEdit.getText().toString();
                    if (StringUtil.isEmpty(numbertext)) {
                        showToast(R.string.area_code);
                        return;
                    }
                    if (StringUtil.isEmpty(phonetext)) {
                        showToast(R.string.login_phone_num);
                        return;
                    }
                    if (StringUtil.isEmpty(verification_codetext)) {
                        showToast(R.string.code_unnull);
                        return;
                    }
                    // After the empty checks, the code must be exactly six characters; "12345"
                    // shows the code_length message and sends nothing.
                    if (verification_codetext.length() != 6) {
                        showToast(R.string.code_length);
                        return;
                    }
                    // The loading view is dismissed in both callbacks of bindPhone.
                    showLoading();
                    bindPhone(app.getToken(), phonetext, "+" + numbertext, verification_codetext);
            }
        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns true, and so consumes the touch, only when the keyboard was open and has just
        // been hidden. Any exception, such as no view having focus, is caught and leaves the
        // result false.
        boolean isClick = false;
        try {
            if (inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)) {
                isClick = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isClick;
    }

    /**
     * 获取验证码
     */
    private void sendVerificationCode(final String code, final String phone, final String type) {
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("phone", phone);
        params.put("type", type);
        OkHttpUtils
                .postString()
                .tag(this)
                .url("https://api.service.example/v1/verification/code/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback(new GsonSerializer()) {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((ProtocolSms) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Resets the send control to its clickable, unlabelled-countdown state so
                        // the user can ask again.
                        dismissLoading();
                        sendSmsView.setClickable(true);
                        sendSmsView.setText(getResources().getString(R.string.send_verification_code));
                        LogUtil.logInfo("info11", e.getMessage());
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), ThirdBindPhoneActivity.this);
                    }

                    public void handleResponse(ProtocolSms sms, int id) {
                        dismissLoading();
                        if (sms != null) {
                            if (sms.getCode().equals("0")) {
                                ToastUtil.showToast(ThirdBindPhoneActivity.this, sms.getMsg());
                                // Starts from countdownMillis with 1000 ms ticks. This is a full
                                // 60 s unless a countdown's remaining time is still saved.
                                countDownTimer = new CountdownTickTimer(countdownMillis, 1000, handler);
                                countDownTimer.start();
                            } else if (sms.getCode().equals("10006")) {
                                // The dialog is given this activity's handler. The send control
                                // becomes clickable again, but its text is not reset here.
                                LoginDialog loginDialog = new LoginDialog(ThirdBindPhoneActivity.this, handler, sms.getMsg());
                                loginDialog.show();
                                sendSmsView.setClickable(true);
                            } else {
                                ToastUtil.showToast(ThirdBindPhoneActivity.this, sms.getMsg());
                                sendSmsView.setClickable(true);
                                sendSmsView.setText(getResources().getString(R.string.send_verification_code));

                            }
                        }
                    }
                });
    }

    /**
     * 验证码计时器发的handler
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // This branch signs the user out. unBindAlias reads app.getUid() before
                // app.clearUserData() is called. The home and message-center pages are updated
                // only if they are registered, and the login page opens before this one closes.
                case 14343:
                    try {
                        PushManager.getInstance().unBindAlias(ThirdBindPhoneActivity.this, app.getUid(), true);
                        LoginPrefs.remove(ThirdBindPhoneActivity.this, "bindalias");
                        app.clearUserData();
                        setAutoLogin(false);
                        if (ActivityRegistry.getInstance().getHomeActivity() != null) {
                            ActivityRegistry.getInstance().getHomeActivity().onLogout();
                        }
                        if (ActivityRegistry.getInstance().getMessageCenterActivity() != null) {
                            ActivityRegistry.getInstance().getMessageCenterActivity().refreshMessageCounts();
                        }
                        showActivity(ThirdBindPhoneActivity.this, LoginActivity.class);
                        exit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    // msg.obj carries the milliseconds left as a Long. For 42500 the label shows
                    // 42, because the value is divided by 1000 as an integer. The value is also
                    // saved in countdownMillis for resumeCountdown.
                    long millisUntilFinished = (Long) msg.obj;
                    String tt = String.format(getString(R.string.once_again_to_get), millisUntilFinished / 1000) + "";
                    sendSmsView.setText(tt);
                    countdownMillis = millisUntilFinished;
                    sendSmsView.setClickable(false);
                    break;
                case -1:
                    sendSmsView.setClickable(true);
                    sendSmsView.setText(getResources().getString(R.string.send_verification_code));
                    // Resets the value to 60000, which means no countdown is running, so the next
                    // onCreate does not restart one.
                    countdownMillis = 60000;
                    break;
            }
        }
    };

    /**
     * 绑定手机号码
     */
    private void bindPhone(String token, final String phone, String code, String verification_code) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("code", code);
        params.put("phone", phone);
        params.put("verification_code", verification_code);
        OkHttpUtils
                .postString()
                .tag(this)
                .url("https://api.service.example/v1/bind/phone/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback(new GsonSerializer()) {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((ProtocolthreeBind) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), ThirdBindPhoneActivity.this);
                    }

                    public void handleResponse(ProtocolthreeBind sms, int id) {
                        dismissLoading();
                        if (sms != null) {
                            ToastUtil.showToast(ThirdBindPhoneActivity.this, sms.getMsg());
                            if (sms.getCode().equals("0")) {
                                // Only code "0" copies the id, phone and area code from the reply
                                // into the application object. UserDao then saves them, and the
                                // page closes.
                                app.setUserId(sms.getData().getId());
                                app.setPhone(sms.getData().getPhone());
                                app.setAreaCode(sms.getData().getArea_code());
                                UserDao.updateUser(ThirdBindPhoneActivity.this, app);
                                // The details page is reloaded only if it is registered, so it
                                // shows the newly bound phone.
                                if (ActivityRegistry.getInstance().getDetailsActivity() != null) {
                                    ActivityRegistry.getInstance().getDetailsActivity().reloadDetail();
                                }
                                exit();
                            }
                        }
                    }
                });
    }

    // Resumes a countdown that was still running when the page was last left
    private void resumeCountdown() {
        if (countdownMillis != 60000) {
            sendSmsView.setClickable(false);
            // Restarts from the saved remaining time; if 37000 was saved, the countdown continues
            // from 37 s rather than 60.
            countDownTimer = new CountdownTickTimer(countdownMillis, 1000, handler);
            countDownTimer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard whenever the page loses the foreground.
        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only removes the "Login" flag; unlike the winners page, nothing is reloaded here.
        if (LoginPrefs.getString(ThirdBindPhoneActivity.this, "Login", "").equals("1")) {
            LoginPrefs.remove(this, "Login");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the code and bind requests still tagged with this activity, so their callbacks
        // don't touch this page after it is destroyed.
        OkHttpUtils.getInstance().cancelTag(this);
    }
}
