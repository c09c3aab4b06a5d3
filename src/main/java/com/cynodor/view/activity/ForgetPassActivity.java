/*
 * Resets a forgotten password in two requests: the send-SMS button validates area code and phone
 * and then asks the server for a verification code, and the confirm button validates all four
 * fields and posts the new password, hashed, together with that code. A successful code request
 * starts a one-second CountdownTickTimer whose messages reach timerHandler, which updates the
 * button text and the static countdownMillis. Because countdownMillis is static, a new instance
 * created while a countdown is in progress picks it up in onCreate through resumeCountdown. Both
 * requests are tagged with the activity, and onDestroy cancels them by that tag.
 */
package com.cynodor.view.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.bean.ProtocolPassword;
import com.cynodor.bean.ProtocolSms;
import com.cynodor.crypto.PasswordHasher;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.CountdownTickTimer;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class ForgetPassActivity extends BaseActivity implements View.OnTouchListener {
    private ImageView backButton;
    private TextView titleCenter;
    private EditText phoneEdit, passwordEdit;
    private CheckBox eyeCheck, agreeCheck;
    private String phone = "";
    private InputMethodManager inputMethodManager;
    private TextView sendSmsButton;
    private EditText numberEdit;
    private EditText verificationCodeEdit;
    private Button sureButton;

    /**
     * Null until a code request succeeds or resumeCountdown starts a timer; resetPassword stops it
     * when the reset succeeds.
     */
    private CountdownTickTimer countDownTimer;

    /**
     * Shared by all instances. 60000 means no countdown is running. Any other value is the time
     * left at the last tick, and resumeCountdown resumes from it.
     */
    public static long countdownMillis = 60000L;

    /**
     * Each branch checks its fields in order and stops at the first failure with a toast, so
     * nothing is sent until every check passes.
     */
    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View view) {
            switch (view.getId()) {
                case R.id.back:
                    // getCurrentFocus supplies the window token used to hide the keyboard before
                    // the screen exits.
                    inputMethodManager.hideSoftInputFromWindow(ForgetPassActivity.this.getCurrentFocus()
                            .getWindowToken(), 0);
                    exit();
                    break;
                case R.id.send_sms:
                    String numbertext1 = numberEdit.getText().toString();
                    String mobile = phoneEdit.getText().toString();
                    if (StringUtil.isEmpty(numbertext1)) {
                        showToast(R.string.area_code);
                        return;
                    }
                    if (StringUtil.isEmpty(mobile)) {
                        showToast(R.string.login_phone_num);
                        break;
                    }
                    // Only area code 86 has a length rule: the number must be exactly 11
                    // characters, so 86 with 1380013800 (10 digits) is refused, while other area
                    // codes accept any non-empty number.
                    if (numbertext1.equals("86") && mobile.length() != 11) {
                        showToast(R.string.phone_length);
                        return;
                    }
                    // The button is locked before the request so the code cannot be asked for
                    // twice; the callbacks unlock it on failure, and on success it stays locked
                    // until the countdown ends.
                    sendSmsButton.setClickable(false);
                    showLoading();
                    // The area code goes out with a plus prefix, so 86 is sent as +86.
                    sendVerificationCode("+" + numbertext1, mobile, "1");
                    break;

                case R.id.sure:
                    String numbertext = numberEdit.getText().toString();
                    String phonetext = phoneEdit.getText().toString();
                    String code = verificationCodeEdit.getText().toString();
                    String passwordtext = passwordEdit.getText().toString();

                    if (StringUtil.isEmpty(numbertext)) {
                        showToast(R.string.area_code);
                        return;
                    }
                    if (StringUtil.isEmpty(phonetext)) {
                        showToast(R.string.phone_unnull);
                        break;
                    }
                    // Same 11-character rule for area code 86 as in the send-SMS branch.
                    if (numbertext.equals("86") && phonetext.length() != 11) {
                        showToast(R.string.phone_length);
                        return;
                    }
                    if (StringUtil.isEmpty(code)) {
                        showToast(R.string.code_unnull);
                        return;
                    }
                    // The verification code must be exactly six characters long.
                    if (code.length() != 6) {
                        showToast(R.string.code_length);
                        return;
                    }
                    if (StringUtil.isEmpty(passwordtext)) {
                        showToast(R.string.pass_unnull);
                        break;
                    }
                    // Accepted password lengths run from 6 to 16 inclusive; 5 or 17 characters are
                    // refused.
                    if (passwordtext.length() < 6 || passwordtext.length() > 16) {
                        showToast(R.string.pass_length);
                        break;
                    }

                    showLoading();

                    resetPassword("+" + numbertext, phonetext, passwordtext, code);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_page);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        initViews();
        // Runs after initViews because it needs sendSmsButton to be bound.
        resumeCountdown();

    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        titleCenter = (TextView) findViewById(R.id.title_center);

        sendSmsButton = (TextView) findViewById(R.id.send_sms);
        numberEdit = (EditText) findViewById(R.id.numberEdit);
        phoneEdit = (EditText) findViewById(R.id.phone);
        passwordEdit = (EditText) findViewById(R.id.password);
        phoneEdit.requestFocus();
        verificationCodeEdit = (EditText) findViewById(R.id.verification_code);

        eyeCheck = (CheckBox) findViewById(R.id.login_eye);
        agreeCheck = (CheckBox) findViewById(R.id.isallow_button);

        sureButton = (Button) findViewById(R.id.sure);

        titleCenter.setText(R.string.forget_pass);

        backButton.setOnClickListener(clickListener);
        sureButton.setOnClickListener(clickListener);
        sendSmsButton.setOnClickListener(clickListener);

        eyeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Checked shows the password as plain text; unchecked masks it again.
                    passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Puts the cursor back at the end of the text once the input type has changed.
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });

    }

    /**
     * Receives the timer's messages: what 1 carries the remaining milliseconds as a Long, what -1
     * ends the countdown; no other values are handled.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1: {
                    sendSmsButton.setClickable(true);
                    sendSmsButton.setText(getResources().getString(R.string.send_verification_code));
                    // Restores the 60000 value that tells resumeCountdown no countdown is running.
                    countdownMillis = 60000L;
                    break;
                }

                case 1: {
                    long millisUntilFinished = (Long) msg.obj;
                    // Integer division drops the fraction, so 45800 ms left shows as 45 seconds.
                    String text = String.format(getString(R.string.once_again_to_get), millisUntilFinished / 1000);
                    sendSmsButton.setText(text);
                    // Storing each tick lets a later instance resume from here: after a tick at
                    // 45000, resumeCountdown would start a timer for 45000 ms.
                    countdownMillis = millisUntilFinished;
                    sendSmsButton.setClickable(false);
                    break;
                }
            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns what hideSoftInputFromWindow reports, or false when nothing has focus, because
        // the null from getCurrentFocus makes the call throw and the exception is caught.
        boolean result = false;
        try {
            result = inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Signs code, phone and type into the body of a POST to the verification endpoint; code here
     * is the area code with its plus sign.
     */
    private void sendVerificationCode(String code, String phone, String type) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("code", code);
        params.put("phone", phone);
        params.put("type", type);

        okhttp3.MediaType paramsType = okhttp3.MediaType
                .parse("text/plain; charset=utf-8");
        OkHttpUtils.postString().tag(this).url("https://api.shop.example/v1/verification/code/")
                .mediaType(paramsType).content(RequestSigner.sign(this, params)).build()
                .execute(new FastCallback<ProtocolSms>(new GsonSerializer()) {
                    @Override
                    public void onResponse(ProtocolSms response, int id) {
                        handleResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        // On failure the button is unlocked and its text reset so the user can try
                        // again.
                        sendSmsButton.setClickable(true);
                        sendSmsButton.setText(getResources().getString(R.string.send_verification_code));
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), ForgetPassActivity.this);
                    }

                    public void handleResponse(ProtocolSms response, int id) {
                        dismissLoading();
                        if (response != null) {
                            ToastUtil.showToast(ForgetPassActivity.this, response.getMsg());
                            if (response.getCode().equals("0")) {
                                // The timer starts from countdownMillis, which holds the full
                                // 60000 unless a tick has stored a lower value.
                                countDownTimer = new CountdownTickTimer(countdownMillis,
                                        1000L, timerHandler);
                                countDownTimer.start();

                            } else {
                                // A non-zero code also unlocks the button, since no countdown was
                                // started.
                                sendSmsButton.setClickable(true);
                                sendSmsButton.setText(getResources().getString(R.string.send_verification_code));
                                return;
                            }

                        }
                    }

                });
    }

    /**
     * Posts area code, phone, hashed password and verification code; only the PasswordHasher
     * result goes into the parameter map, not the typed password.
     */
    private void resetPassword(String code, String phone, String password, String verification_code) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("code", code);
        params.put("phone", phone);
        params.put("password", PasswordHasher.hash(password));
        params.put("verification_code", verification_code);

        okhttp3.MediaType paramsType = okhttp3.MediaType
                .parse("text/plain; charset=utf-8");
        OkHttpUtils.postString().tag(this).url("https://api.shop.example/v1/password/update/")
                .mediaType(paramsType).content(RequestSigner.sign(this, params)).build()
                .execute(new FastCallback<ProtocolPassword>(new GsonSerializer()) {
                    @Override
                    public void onResponse(ProtocolPassword response, int id) {
                        handleResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), ForgetPassActivity.this);
                    }

                    public void handleResponse(ProtocolPassword response, int id) {
                        dismissLoading();
                        if (response != null) {
                            ToastUtil.showToast(ForgetPassActivity.this, response.getMsg());
                            if (response.getCode().equals("0")) {
                                // countDownTimer is null when this instance never started a timer,
                                // for example when the code was requested in an earlier instance
                                // whose countdown has ended.
                                if (countDownTimer != null) {
                                    countDownTimer.cancelAndFinish();
                                }
                                exit();

                            }

                        }
                    }
                });


    }

    /**
     * Starts a timer only when countdownMillis differs from the 60000 marker, locking the button
     * and counting down from the stored remainder.
     */
    private void resumeCountdown() {

        if (countdownMillis != 60000) {
            sendSmsButton.setClickable(false);
            countDownTimer = new CountdownTickTimer(countdownMillis, 1000, timerHandler);
            countDownTimer.start();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the Login preference only when it holds "1"; other values are left alone.
        if (LoginPrefs.getString(this, "Login", "").equals("1")) {
            LoginPrefs.remove(this, "Login");
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every request in this class sets tag(this), so this cancels whichever of them is still
        // pending.
        OkHttpUtils.getInstance().cancelTag(this);
    }
}
