/*
 * Registration screen: the user enters area code, phone number, SMS code, password and an optional
 * invite code, and must tick the agreement box before submitting. Tapping send-code checks the
 * number and posts to the verification endpoint. On success it starts a CountdownTickTimer whose
 * messages go to countdownHandler, which relabels the button and saves the remaining time in the
 * static countdownMillis. Because that field is static, a later instance's resumeCountdown
 * continues an unfinished countdown from the saved time. Submitting checks every field, hashes the
 * password and posts the registration. Success stores the returned token, opens the login and
 * profile screens, and closes this one.
 */
package com.cynodor.view.activity;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.cynodor.bean.ProtocolLogin;
import com.cynodor.bean.ProtocolSms;
import com.cynodor.crypto.PasswordHasher;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.tools.PasswordMaskTransformation;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.tools.VersionUtils;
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
 * 注册
 */
public class RegistActivity extends BaseActivity implements View.OnTouchListener {
    private ImageView backButton;
    private Button submitButton;
    private TextView titleView;
    private TextView sendSmsButton;
    private TextView agreementView;
    private EditText phoneEdit;
    private EditText passwordEdit;
    private EditText areaCodeEdit;
    private EditText inviteCodeEdit;
    private EditText codeEdit;
    private CheckBox eyeCheckBox;
    private CheckBox agreeCheckBox;
    /**
     * Holds the most recently started timer; each send-code success or resume creates a new one.
     */
    private CountdownTickTimer countDownTimer;
    private InputMethodManager inputMethodManager;
    //设置过期时间
    public static long countdownMillis = 60000;
    private String text = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist_page);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
        // Runs after initViews because it uses sendSmsButton, which is found there.
        resumeCountdown();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        titleView = (TextView) findViewById(R.id.title_center);
        sendSmsButton = (TextView) findViewById(R.id.send_sms);
        agreementView = (TextView) findViewById(R.id.regist_agreement);
        phoneEdit = (EditText) findViewById(R.id.phone);
        phoneEdit.requestFocus();
        passwordEdit = (EditText) findViewById(R.id.password);
        codeEdit = (EditText) findViewById(R.id.verification_code);
        inviteCodeEdit = (EditText) findViewById(R.id.inviliate_code);
        // The invite code is shown masked through PasswordMaskTransformation.
        inviteCodeEdit.setTransformationMethod(new PasswordMaskTransformation());
        areaCodeEdit = (EditText) findViewById(R.id.numberEdit);
        eyeCheckBox = (CheckBox) findViewById(R.id.login_eye);
        agreeCheckBox = (CheckBox) findViewById(R.id.isallow_button);
        submitButton = (Button) findViewById(R.id.sure);
        titleView.setText(R.string.regist);
        backButton.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
        sendSmsButton.setOnClickListener(clickListener);
        agreementView.setOnClickListener(clickListener);

        //点击是否显示密码
        eyeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Puts the cursor back after the last character once the input type has been
                // changed.
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });
        //注册协议之间的变化
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Submitting is possible only while the agreement box is ticked; unticking greys
                // the button out.
                if (!isChecked) {
                    submitButton.setEnabled(false);
                    submitButton.setBackgroundResource(R.drawable.button_ash);
                } else {
                    submitButton.setEnabled(true);
                    submitButton.setBackgroundResource(R.drawable.button);
                }
            }
        });
    }

    /**
     * 这里实现输入法隐藏的操作
     * return:是否隐藏输入法
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean flag = false;
        try {
            //隐藏输入法
            flag = inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    // Hides the keyboard before leaving, so it does not stay open over the
                    // previous screen.
                    inputMethodManager.hideSoftInputFromWindow(
                            v.getWindowToken(), 0);
                    exit();
                    break;

                case R.id.regist_agreement:
                    Bundle agreementBundle = new Bundle();
                    agreementBundle.putString("home_url", "https://api.service.example/v1/h5/register/protocol/");
                    showActivity(RegistActivity.this, WebActivity.class, agreementBundle);
                    break;

                case R.id.send_sms:
                    //这里进行手机号输入的处理操作
                    String numbertext = areaCodeEdit.getText().toString();
                    String phonetext = phoneEdit.getText().toString();
                    if (StringUtil.isEmpty(numbertext)) {
                        showToast(R.string.area_code);
                    } else if (StringUtil.isEmpty(phonetext)) {
                        showToast(R.string.login_phone_num);
                    } else if (numbertext.equals("86") && phonetext.length() != 11) {
                        showToast(R.string.phone_length);
                    } else {
                        // The button is made unclickable before the request, so repeated taps
                        // cannot send twice; onError and a non-zero response code make it
                        // clickable again.
                        sendSmsButton.setClickable(false);
                        showLoading();
                        // The area code is sent with a leading plus, so 86 becomes +86.
                        sendVerificationCode("+" + numbertext, phonetext, "0");
                    }
                    break;

                //这个是注册的信息
                case R.id.sure:
                    String numbertext1 = areaCodeEdit.getText().toString();
                    String phonetext1 = phoneEdit.getText().toString();
                    String passwordtext = passwordEdit.getText().toString();
                    String verification_codetext = codeEdit.getText().toString();
                    String inviliate_codestr = inviteCodeEdit.getText().toString();
                    // Checks run in order and only the first failure is shown: area code, phone,
                    // phone length for 86, code present, code exactly 6 characters, password
                    // present, password at least 6 characters.
                    if (StringUtil.isEmpty(numbertext1)) {
                        showToast(R.string.area_code);
                    } else if (StringUtil.isEmpty(phonetext1)) {
                        showToast(R.string.login_phone_num);
                    } else if (numbertext1.equals("86") && phonetext1.length() != 11) {
                        showToast(R.string.phone_length);
                    } else if (StringUtil.isEmpty(verification_codetext)) {
                        showToast(R.string.code_unnull);
                    } else if (verification_codetext.length() != 6) {
                        showToast(R.string.code_length);
                    } else if (StringUtil.isEmpty(passwordtext)) {
                        showToast(R.string.pass_unnull);
                    } else if (passwordtext.length() < 6) {
                        showToast(R.string.pass_length);
                    } else {
                        showLoading();
                        // The invite code may be empty and is sent as typed; the channel is
                        // whatever VersionUtils returns for the key CHANNEL.
                        register("+" + numbertext1, phonetext1, passwordtext, verification_codetext, inviliate_codestr, VersionUtils.getMetaValue(RegistActivity.this, "CHANNEL"));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Updates the send-code button while the verification code countdown runs,
     * and makes it clickable again when the countdown ends.
     */
    @SuppressLint("HandlerLeak")
    Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String text;
            switch (msg.what) {
                case 1:
                    long millisUntilFinished = (Long) msg.obj;
                    text = String.format(
                            getString(R.string.once_again_to_get),
                            millisUntilFinished / 1000);
                    sendSmsButton.setText(text);
                    // The remaining time is saved in the static field, so resumeCountdown can
                    // continue from this point if the screen is opened again.
                    countdownMillis = millisUntilFinished;
                    sendSmsButton.setClickable(false);
                    break;
                case -1:
                    // what -1 ends the countdown and restores the 60000 idle value that
                    // resumeCountdown tests for.
                    sendSmsButton.setClickable(true);
                    sendSmsButton.setText(getResources().getString(R.string.send_verification_code));
                    countdownMillis = 60000;
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Get verification code.
     */
    private void sendVerificationCode(final String code, final String phone, String type) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("code", code);
        params.put("phone", phone);
        params.put("type", type);
        OkHttpUtils.postString()
                .tag(this)
                .url("https://api.service.example/v1/verification/code/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback<ProtocolSms>(new GsonSerializer()) {
                    @Override
                    public void onResponse(ProtocolSms response, int id) {
                        handleResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        sendSmsButton.setClickable(true);
                        sendSmsButton.setText(getResources().getString(R.string.send_verification_code));
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), RegistActivity.this);
                    }

                    public void handleResponse(ProtocolSms response, int id) {
                        dismissLoading();
                        if (response != null) {
                            // The server's message is shown whether or not the code was sent.
                            ToastUtil.showToast(RegistActivity.this, response.getMsg());
                            if (response.getCode().equals("0")) {
                                // Starts from countdownMillis, normally the idle 60000, with 1000
                                // ms ticks delivered to countdownHandler.
                                countDownTimer = new CountdownTickTimer(countdownMillis, 1000, countdownHandler);
                                countDownTimer.start();
                            } else {
                                sendSmsButton.setClickable(true);
                                sendSmsButton.setText(getResources().getString(R.string.send_verification_code));
                            }
                        }
                    }
                });
    }

    /**
     * 注册
     */
    private void register(String code, String phone, String password, String verification_code, String inviliate_code, String channel) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("code", code);
        params.put("phone", phone);
        // Only the PasswordHasher output is put in the request; the typed password is not sent as
        // is.
        params.put("password", PasswordHasher.hash(password));
        params.put("verification_code", verification_code);
        params.put("invite_code", inviliate_code);
        params.put("user_channel", channel);
        OkHttpUtils.postString()
                .tag(this)
                .url("https://api.service.example/v1/register/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback<ProtocolLogin>(new GsonSerializer()) {
                    @Override
                    public void onResponse(ProtocolLogin response, int id) {
                        handleResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), RegistActivity.this);
                    }

                    public void handleResponse(ProtocolLogin response, int id) {
                        dismissLoading();
                        if (response != null) {
                            // Code "0" is success, "10006" shows the local already-registered
                            // message, and any other code shows the server's message.
                            if (response.getCode().equals("0")) {
                                ToastUtil.showToast(RegistActivity.this, response.getMsg());
                                // The new account's session lets OrganizingDataActivity save its
                                // nickname and avatar before the user logs in.
                                ((DDApplication) getApplication()).setToken(response.getData().getToken_info().getToken());
                                //注册成功，跳转
                                showActivity(RegistActivity.this,
                                        LoginActivity.class);
                                // The slide-in animation applies to the login screen opened just
                                // above.
                                overridePendingTransition(R.anim.in_to_top, R.anim.to_static);
                                // The profile screen opens above the login screen.
                                showActivity(RegistActivity.this, OrganizingDataActivity.class);
                                // Closing this screen afterwards means the back stack holds the
                                // login screen under the profile screen, not the registration
                                // form.
                                exit();
                            } else if (response.getCode().equals("10006")) {
                                ToastUtil.showToast(RegistActivity.this, getResources().getString(R.string.phone_registed));
                            } else {
                                ToastUtil.showToast(RegistActivity.this, response.getMsg());
                            }
                        }
                    }
                });
    }

    /**
     * 显示时还是需要显示倒计时状态
     */
    private void resumeCountdown() {
        // Any value other than the idle 60000 means a countdown was left unfinished; it restarts
        // from the saved value, so 35000 resumes at 35 seconds with the button locked.
        if (countdownMillis != 60000) {
            sendSmsButton.setClickable(false);
            countDownTimer = new CountdownTickTimer(countdownMillis, 1000, countdownHandler);
            countDownTimer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Checked for null because no view may have focus when the screen pauses.
        View focus = getCurrentFocus();
        if (focus != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    focus.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels both requests tagged with this activity, so their callbacks do not run after the
        // screen is gone.
        OkHttpUtils.getInstance().cancelTag(this);
    }
}
