/*
 * Binds a phone number to the logged-in account in two steps: first it requests an SMS code for an
 * area code and number, then it sends the number, the code and the token to the bind endpoint.
 * Both buttons share one debounced listener that checks the fields before calling
 * sendVerificationCode or bindPhone. A successful code request starts a CountdownTickTimer whose
 * messages reach timerHandler, which relabels the send button each second and keeps the remaining
 * time in the static countdownMillis, so a recreated screen resumes the wait through
 * resumeCountdown. A successful bind stores the phone on the application, saves the user and
 * returns the number to the caller as a result.
 */
package com.cynodor.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.account.UserDao;
import com.cynodor.bean.ProtocolResultMsg;
import com.cynodor.bean.ProtocolSms;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.ToastUtil;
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
 * 绑定手机页面
 */

public class BindPhoneActivity extends BaseActivity {
    private DDApplication         app;

    private TextView              sendCodeButton;     // 发送验证码
    private TextView              confirmButton;      // 确定
    private ImageView             backButton;
    private TextView              titleView;
    private EditText              phoneEdit;          // 手机号
    private EditText              codeEdit;           // 验证码
    private EditText              areaCodeEdit;       // 手机区号
    private InputMethodManager    inputMethodManager;
    /**
     * Remaining wait in milliseconds, static so it outlives this activity instance; 60000 means no
     * countdown is pending, and any other value makes resumeCountdown restart the timer.
     */
    public static long            countdownMillis = 60 * 1000;
    private CountdownTickTimer    countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        app = (DDApplication) this.getApplication();

        initViews();

        // Must run after initViews, because resumeCountdown uses sendCodeButton.
        resumeCountdown();
    }

    private void initViews() {
        this.backButton = (ImageView) findViewById(R.id.back);
        this.titleView = (TextView) findViewById(R.id.title_center);
        titleView.setText(R.string.bind_phone);
        phoneEdit = (EditText) findViewById(R.id.phone);
        phoneEdit.requestFocus();
        codeEdit = (EditText) findViewById(R.id.verification_code);

        areaCodeEdit = (EditText) findViewById(R.id.area_code);
        // Fills in the area code stored on the application when there is one; otherwise the
        // layout's own text stays.
        if (!StringUtil.isEmpty(app.getAreaCode())) {
            areaCodeEdit.setText(app.getAreaCode());
        }

        sendCodeButton = (TextView) findViewById(R.id.send_verification_code);
        confirmButton = (TextView) findViewById(R.id.confirm);

        sendCodeButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

    }

    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
            // 获取验证码
                case R.id.send_verification_code:
                    String phone = phoneEdit.getText().toString();
                    String areaCode = areaCodeEdit.getText().toString();
                    // The checks run in order and stop at the first failure: empty phone, then a
                    // length of exactly 11 required only for area code 86, then empty area code;
                    // for example, 86 with a 10-digit number shows phone_length.
                    if (StringUtil.isEmpty(phone)) {
                        showToast(R.string.login_phone_num);
                    } else if (areaCode.equals("86") && phone.length() != 11) {
                        showToast(R.string.phone_length);
                    } else if (StringUtil.isEmpty(areaCode)) {
                        showToast(R.string.area_code);
                    } else {
                        // The button stays disabled until the answer arrives so a second request
                        // can't start; onError and a non-zero code enable it again.
                        sendCodeButton.setClickable(false);
                        showLoading();
                        // 绑定手机验证码type=2
                        sendVerificationCode("+" + areaCode, phone, "2");
                    }
                    break;

                case R.id.confirm:
                    String phoneNum = phoneEdit.getText().toString();
                    String code = codeEdit.getText().toString();
                    String area = areaCodeEdit.getText().toString();
                    // Same order as above, with the code checks in between: the code must be
                    // present and exactly 6 characters long, so a 5-digit code shows code_length.
                    if (StringUtil.isEmpty(phoneNum)) {
                        showToast(R.string.phone_unnull);
                    } else if (area.equals("86") && phoneNum.length() != 11) {
                        showToast(R.string.phone_length);
                    } else if (StringUtil.isEmpty(code)) {
                        showToast(R.string.code_unnull);
                    } else if (code.length() != 6) {
                        showToast(R.string.code_length);
                    } else if (StringUtil.isEmpty(area)) {
                        showToast(R.string.area_code);
                    } else {
                        // 绑定手机
                        showLoading();
                        bindPhone(app.getToken(), "+" + area, phoneNum, code);
                    }
                    break;

                case R.id.back:
                    // Hides the keyboard of the focused view before exit() closes the screen.
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    exit();
                default:
                    break;
            }
        }

    };

    /**
     * 发送验证码
     * 
     * type=2 绑定手机的验证码
     * 
     * @param code
     * @param phone
     * @param type
     */
    private void sendVerificationCode(String code, String phone, String type) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("code", code);
        params.put("phone", phone);
        params.put("type", type);
        // Posts the signed area code, phone and type as a plain-text body; the answer is parsed
        // into ProtocolSms.
        OkHttpUtils.postString().tag(this).url("https://api.service.example/v1/verification/code/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params)).build()
                .execute(new FastCallback<ProtocolSms>(new GsonSerializer()) {

                    @Override
                    public void onResponse(ProtocolSms response, int id) {
                        handleSmsResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // After a network failure the button gets its default label back and is
                        // made clickable, so the user can ask again.
                        dismissLoading();
                        sendCodeButton.setClickable(true);
                        sendCodeButton.setText(getResources().getString(
                                R.string.send_verification_code));
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(),
                                BindPhoneActivity.this);
                    }

                    public void handleSmsResponse(ProtocolSms response, int id) {
                        dismissLoading();
                        if (response != null) {
                            // The server's message is shown for both success and failure.
                            ToastUtil.showToast(BindPhoneActivity.this, response.getMsg());
                            if (response.getCode().equals("0")) {
                                // Code 0 starts a countdown from the current countdownMillis with
                                // one tick per second; the timer reports through timerHandler.
                                countDownTimer = new CountdownTickTimer(countdownMillis, 1000,
                                        timerHandler);
                                countDownTimer.start();
                            } else {
                                sendCodeButton.setClickable(true);
                                sendCodeButton.setText(getResources().getString(
                                        R.string.send_verification_code));
                            }
                        }
                    }
                });
    }

    // 验证码重发倒计时
    Handler timerHandler = new Handler() {
        // Created on the main thread along with the activity, so timer messages are handled there
        // and may change views.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A tick carries the remaining milliseconds in obj; the label shows whole seconds,
                // so 45000 becomes 45, and the value is saved so a new instance can resume from
                // it.
                case 1:
                    long times = (Long) msg.obj;
                    String sendCode = String.format(getString(R.string.once_again_to_get),
                            times / 1000);
                    sendCodeButton.setText(sendCode);
                    sendCodeButton.setBackgroundColor(getResources().getColor(R.color._a5a5a5));
                    countdownMillis = times;
                    sendCodeButton.setClickable(false);
                    break;

                // At the end of the countdown the button is restored and countdownMillis goes back
                // to 60000, the value that tells resumeCountdown no wait is pending.
                case -1:
                    sendCodeButton.setClickable(true);
                    sendCodeButton.setText(getResources().getString(R.string.send_verification_code));
                    sendCodeButton.setBackgroundColor(getResources().getColor(R.color._f3511d));
                    countdownMillis = 60 * 1000;
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 绑定手机
     */
    private void bindPhone(String token, String code, final String phone,
            String verification_code) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        // The key code holds the area code with its plus; the SMS code is sent under
        // verification_code.
        params.put("code", code);
        params.put("phone", phone);
        params.put("verification_code", verification_code);
        OkHttpUtils.postString().tag(this).url("https://api.service.example/v1/bind/phone/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params)).build()
                .execute(new FastCallback<ProtocolResultMsg>(new GsonSerializer()) {

                    @Override
                    public void onResponse(ProtocolResultMsg response, int id) {
                        handleBindResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(),
                                BindPhoneActivity.this);
                    }

                    public void handleBindResponse(ProtocolResultMsg response, int id) {
                        dismissLoading();
                        if (response != null) {
                            ToastUtil.showToast(BindPhoneActivity.this, response.getMsg());
                            // Only code 0 saves the phone on the application, writes the user
                            // through UserDao and finishes; with any other code the screen stays
                            // open for another try.
                            if (response.getCode().equals("0")) {
                                app.setPhone(phone);
                                UserDao.updateUser(BindPhoneActivity.this, app);
                                finishWithPhone(phone);
                            }
                        }
                    }
                });
    }

    private void resumeCountdown() {
        // Resumes a countdown left by an earlier instance from its remaining time; for example,
        // 30000 left gives a 30-second wait with the button disabled.
        if (countdownMillis != 60 * 1000) {
            this.sendCodeButton.setClickable(false);
            countDownTimer = new CountdownTickTimer(countdownMillis, 1000, timerHandler);
            countDownTimer.start();
        }
    }

    private void finishWithPhone(String phone) {
        // Returns the bound number to the caller under the extra phone, with RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra("phone", phone);
        this.setResult(Activity.RESULT_OK, intent);
        exit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen is paused.
        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes the Login flag when it is "1"; this screen does nothing else with it.
        if (LoginPrefs.getString(this, "Login", "").equals("1")) {
            LoginPrefs.remove(this, "Login");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
          // Drops the pending code and bind requests, which are both tagged with this activity.
          OkHttpUtils.getInstance().cancelTag(this);
    }
}
