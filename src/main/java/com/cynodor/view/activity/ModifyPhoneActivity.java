/*
 * Lets a signed-in user replace the account phone number with a new one confirmed by an SMS code.
 * onCreate reads the current number from the launching intent's "phone" extra and the current area
 * code from the application object, shows them read-only when present, and resumes any countdown
 * left over from an earlier instance. The send button posts a signed request for a code and, on a
 * "0" reply, starts a one-second CountdownTickTimer whose messages timerHandler turns into button
 * text, while the static countdownMillis carries the time left between instances. Confirm posts
 * the old and new numbers with the code, and on success stores the new number locally and returns
 * it as the activity result.
 */
package com.cynodor.view.activity;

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

public class ModifyPhoneActivity extends BaseActivity {

    private ImageView backView;
    private TextView titleView;
    private EditText phoneEdit;
    private EditText verificationEdit;
    private TextView sendCodeView;
    private TextView confirmView;
    private InputMethodManager inputMethodManager;
    private EditText oldPhoneEdit;
    private EditText areaCodeEdit;
    private EditText oldAreaCodeEdit;
    private DDApplication app;
    private CountdownTickTimer countDownTimer;
    /**
     * Shared by every instance in the process: 60000 means no countdown is running, and any other
     * value is the time left in milliseconds, written on each tick and set back to 60000 when the
     * timer finishes.
     */
    public static long countdownMillis = 60000L;
    /**
     * Current number taken from the launching intent; stays null when the intent carries no
     * extras, and is then left out of the old-phone field.
     */
    private String oldPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_phone);
        app = (DDApplication) getApplication();
        inputMethodManager
                = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            oldPhone = extras.getString("phone","");
        }
        initViews();
        // Must run after initViews because it uses sendCodeView; if an earlier instance left
        // countdownMillis mid-count, e.g. 42000, counting restarts from 42 seconds instead of a
        // full minute.
        resumeCountdown();
    }

    private void initViews() {
        backView = (ImageView) findViewById(R.id.back);
        titleView = (TextView) findViewById(R.id.title_center);
        titleView.setText(R.string.change_phone);
        phoneEdit = (EditText) findViewById(R.id.phone);
        phoneEdit.requestFocus();
        oldPhoneEdit = (EditText) findViewById(R.id.old_phone);
        verificationEdit = (EditText) findViewById(R.id.verification_code);
        areaCodeEdit = (EditText) findViewById(R.id.area_code);
        oldAreaCodeEdit = (EditText) findViewById(R.id.old_area_code);
        sendCodeView = (TextView) findViewById(R.id.send_verification_code);
        confirmView = (TextView) findViewById(R.id.confirm);
        sendCodeView.setOnClickListener(clickListener);
        confirmView.setOnClickListener(clickListener);
        backView.setOnClickListener(clickListener);
        // The old area code and number are locked only when a value is known; otherwise the user
        // can type them.
        if(!StringUtil.isEmpty(app.getAreaCode())){
            oldAreaCodeEdit.setText(app.getAreaCode());
            oldAreaCodeEdit.setEnabled(false);
        }
        if(!StringUtil.isEmpty(oldPhone)){
            oldPhoneEdit.setText(oldPhone);
            oldPhoneEdit.setEnabled(false);
        }
    }

    /**
     * Handles the send-code, confirm and back taps; each failed check shows a toast and breaks out
     * of the switch before anything is sent.
     */
    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.send_verification_code:
                    String mobile = phoneEdit.getText().toString();
                    String area_codetext = areaCodeEdit.getText().toString();
                    if(StringUtil.isEmpty(area_codetext)){
                        showToast(R.string.area_code);
                        break;
                    }
                    if (StringUtil.isEmpty(mobile)) {
                        showToast(R.string.new_phone_unnull);
                        break;
                    }
                    // The 11-digit rule applies only to area code 86, and other area codes accept
                    // any non-empty number: area 86 with 10 digits is rejected, area 44 with 10
                    // digits passes.
                    if (area_codetext.equals("86") && mobile.length() != 11) {
                        showToast(R.string.phone_length);
                        break;
                    }
                    // Disabled before the request so repeated taps cannot send more codes. A
                    // network error or a non-"0" reply turns it back on, and otherwise the
                    // countdown's finish does.
                    sendCodeView.setClickable(false);
                    // The area code goes out with a leading plus, so "86" is sent as "+86", and
                    // the type value "3" is passed through unchanged.
                    sendVerificationCode("+" + area_codetext, mobile, "3");
                    break;
                case R.id.confirm:
                    String phonetext = phoneEdit.getText().toString();
                    String old_phonetext = oldPhoneEdit.getText().toString();
                    String verificationtext = verificationEdit.getText().toString();
                    String area_codestr = areaCodeEdit.getText().toString();
                    String old_area_codestr = oldAreaCodeEdit.getText().toString();
                    if(StringUtil.isEmpty(area_codestr)){
                        showToast(R.string.area_code);
                        break;
                    }
                    if (StringUtil.isEmpty(phonetext)) {
                        showToast(R.string.new_phone_unnull);
                        break;
                    }
                    if (area_codestr.equals("86") && phonetext.length() != 11) {
                        showToast(R.string.phone_length);
                        break;
                    }
                    if (StringUtil.isEmpty(verificationtext)) {
                        showToast(R.string.code_unnull);
                        break;
                    }
                    // The code must be exactly six characters long; whether they are digits is not
                    // checked here.
                    if (verificationtext.length() != 6) {
                        showToast(R.string.code_length);
                        break;
                    }
                    // Every callback of changePhone, error or reply, dismisses this loading
                    // indicator.
                    showLoading();
                    // The old area code and number are sent as they appear in their fields,
                    // without the checks the new ones get; both area codes get a leading plus.
                    changePhone(app.getToken(),"+" + old_area_codestr, old_phonetext, "+" + area_codestr, phonetext, verificationtext);
                    break;
                case R.id.back:
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    exit();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 发送验证码，获取验证码
     */
    private void sendVerificationCode(String code, String phone, String type) {

        // All parameters are signed together by RequestSigner, and the signed text becomes the
        // plain-text POST body.
        Map<String, Object> args = new HashMap<>();
        args.put("code",code);
        args.put("phone", phone);
        args.put("type", type);

        // Tagged with the activity so onDestroy can cancel it through cancelTag.
        OkHttpUtils
                .postString()
                .tag(this)
                .url("https://api.app.example/v1/verification/code/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, args))
                .build()
                .execute(new FastCallback<ProtocolSms>(new GsonSerializer()) {
                    @Override
                    public void onResponse(ProtocolSms response, int id) {
                        handleSmsResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        // Re-enables the send button, since no countdown was started for this
                        // attempt.
                        sendCodeView.setClickable(true);
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), ModifyPhoneActivity.this);
                    }

                    public void handleSmsResponse(ProtocolSms protocolSms, int id) {
                        dismissLoading();
                        if (protocolSms != null) {
                            ToastUtil.showToast(ModifyPhoneActivity.this, protocolSms.getMsg());
                            // The server message is shown whatever the code is, but only "0"
                            // starts the countdown; any other code restores the button so the user
                            // can try again.
                            if (protocolSms.getCode().equals("0")) {
                                // Counts down from the current countdownMillis with a tick every
                                // 1000 ms, each tick and the finish being delivered to
                                // timerHandler.
                                countDownTimer = new CountdownTickTimer(countdownMillis, 1000, timerHandler);
                                countDownTimer.start();
                            } else {
                                sendCodeView.setClickable(true);
                                sendCodeView.setText(getResources().getString(R.string.send_verification_code));
                            }
                        }
                    }
                });
    }

    /**
     * Handles the timer's messages on the thread that built the activity: what 1 carries the
     * milliseconds left as a Long in obj, and what -1 marks the end.
     */
    Handler timerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                // countdown tick
                case 1:

                    long millisUntilFinished = (Long) msg.obj;
                    // Shows whole seconds left, rounded down: 45300 ms gives 45.
                    String format = String.format(
                            getString(R.string.once_again_to_get),
                            millisUntilFinished / 1000);

                    sendCodeView.setText(format);
                    sendCodeView.setBackgroundColor(getResources().getColor(R.color._a5a5a5));
                    // Stores the time left so resumeCountdown can resume from this point if the
                    // screen is recreated.
                    countdownMillis = millisUntilFinished;
                    sendCodeView.setClickable(false);
                    break;

                // countdown finished
                case -1:
                    sendCodeView.setClickable(true);
                    sendCodeView.setText(getResources().getString(
                            R.string.send_verification_code));
                    sendCodeView.setBackgroundColor(getResources().getColor(R.color._f3511d));
                    // Setting it back to 60000 tells resumeCountdown that there is nothing to
                    // restore.
                    countdownMillis = 60000;
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * @param verification_code
     *            短信验证码
     */
    private void changePhone(String token, String old_code, String old_phone, String new_code,
                             String new_phone, String verification_code) {

        // The session token goes along with both numbers and the code, all signed into one body
        // the same way as in sendVerificationCode.
        Map<String, Object> args = new HashMap<>();
        args.put("token",token);
        args.put("old_code",old_code);
        args.put("old_phone", old_phone);
        args.put("new_code", new_code);
        args.put("new_phone", new_phone);
        args.put("verification_code", verification_code);

        OkHttpUtils
                .postString()
                .tag(this)
                .url("https://api.app.example/v1/change/phone/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, args))
                .build()
                .execute(new FastCallback<ProtocolResultMsg>(new GsonSerializer()) {

                             @Override
                             public void onResponse(ProtocolResultMsg response, int id) {

                                 handleChangeResponse(response, id);
                             }

                             @Override
                             public void onError(Call call, Exception e, int id) {

                                 dismissLoading();
                                 NetworkErrorHandler
                                         .showNetworkError(id, e.getMessage(), ModifyPhoneActivity.this);
                             }

                             public void handleChangeResponse(ProtocolResultMsg protocolVoid,
                                                              int id) {

                                 dismissLoading();
                                 if (protocolVoid != null) {
                                     ToastUtil.showToast(ModifyPhoneActivity.this, protocolVoid.getMsg());
                                     // Only a "0" reply changes anything: the new number is
                                     // written to the application object, saved through UserDao,
                                     // and handed back to the caller, which also closes the
                                     // screen.
                                     if (protocolVoid.getCode().equals("0")) {
                                         app.setPhone(new_phone);
                                         UserDao.updateUser(ModifyPhoneActivity.this, app);
                                         finishWithPhone(new_phone);
                                     }
                                 }
                             }
                         });
    }

    /**
     * 60000 means idle, and any other value is a countdown cut short in an earlier instance, so
     * the button is locked and counting resumes from the saved amount.
     */
    private void resumeCountdown() {
        if (countdownMillis != 60000) {
            sendCodeView.setClickable(false);
            countDownTimer = new CountdownTickTimer(countdownMillis, 1000, timerHandler);
            countDownTimer.start();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen leaves the foreground.
        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Returns the new number under the same "phone" key the screen reads on start, with RESULT_OK,
     * then closes.
     */
    private void finishWithPhone(String phone) {
        Intent intent = new Intent();
        intent.putExtra("phone", phone);
        setResult(RESULT_OK, intent);
        exit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes the "Login" preference entry only when it holds "1"; any other value is left in
        // place.
        if (LoginPrefs.getString(ModifyPhoneActivity.this, "Login", "").equals("1")) {
            LoginPrefs.remove(ModifyPhoneActivity.this, "Login");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any code or phone-change request still in flight under this activity's tag.
        OkHttpUtils.getInstance().cancelTag(this);
    }
}
