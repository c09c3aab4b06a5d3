/*
 * Runs a password-change screen where the user enters an area code, phone number, SMS verification
 * code and new password. The debounced click listener validates the input and calls
 * sendVerificationCode or updatePassword. Each posts a signed request, and its callback hides the
 * loading indicator and toasts the server message. A successful SMS request starts a
 * CountdownTickTimer that reports through handler, which relabels the send button and stores the
 * remaining time in the static countdownMillis. onCreate reads that value back, so a screen opened
 * mid-countdown continues it. A successful update cancels the timer and leaves the screen.
 */
package com.cynodor.view.activity;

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
import okhttp3.MediaType;

public class ModifyActivity extends BaseActivity implements View.OnTouchListener {

	private ImageView backButton;
	private TextView titleText;

	private InputMethodManager inputMethodManager;
	private EditText areaCodeEdit;
	private EditText phoneEdit;
	private EditText verificationEdit;
	private EditText passwordEdit;
	private CheckBox eyeCheckBox;
	private CheckBox allowCheckBox;
	private Button sureButton;
	private TextView sendSmsButton;
	private CountdownTickTimer countDownTimer;
	/**
	 * Routes clicks from back, send_sms and sure, which initViews registers. The checks run in
	 * order and only the first failure is toasted.
	 */
	ClickDebounceListener clickListener = new ClickDebounceListener() {

		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				// Closes the soft keyboard for the focused view before exit() leaves the screen.
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), 0);
				exit();
				break;
			case R.id.send_sms:
				String numbertext1 = areaCodeEdit.getText().toString();
				String mobile = phoneEdit.getText().toString();
				if (StringUtil.isEmpty(numbertext1)) {
					showToast(R.string.area_code);
				} else if (StringUtil.isEmpty(mobile)) {
					showToast(R.string.login_phone_num);
				} else if (numbertext1.equals("86") && mobile.length() != 11) {
					showToast(R.string.phone_length);
				} else {
					// The button is made unclickable before the request so it stays locked while
					// the request is pending. The error callback and a non-zero server code unlock
					// it again, while a successful send leaves the countdown to keep it locked.
					sendSmsButton.setClickable(false);
					showLoading();
					// The area code gets a leading plus, so "86" is sent as "+86"; the final "1"
					// is sent as the request's type field.
					sendVerificationCode("+" + numbertext1, mobile, "1");
				}
				break;

			case R.id.sure:
				String numbertext = areaCodeEdit.getText().toString();
				String phonetext = phoneEdit.getText().toString();
				String code = verificationEdit.getText().toString();
				String passwordtext = passwordEdit.getText().toString();
				if (StringUtil.isEmpty(numbertext)) {
					showToast(R.string.area_code);
				} else if (StringUtil.isEmpty(phonetext)) {
					showToast(R.string.phone_unnull);
				} else if (numbertext.equals("86") && phonetext.length() != 11) {
					showToast(R.string.phone_length);
				} else if (StringUtil.isEmpty(code)) {
					showToast(R.string.code_unnull);
				} else if (code.length() != 6) {
					showToast(R.string.code_length);
				} else if (StringUtil.isEmpty(passwordtext)) {
					showToast(R.string.pass_unnull);
				} else if (passwordtext.length() < 6
						|| passwordtext.length() > 16) {
					showToast(R.string.pass_length);
				} else {
					showLoading();
					updatePassword("+" + numbertext, phonetext, passwordtext,
							code);
				}
				break;

			default:
				break;
			}
		}
	};

	// Remaining countdown, static so a reopened screen resumes the running countdown
	public static long countdownMillis = 60 * 1000;
	/**
	 * Receives countdown updates: what 1 is a tick whose obj is the remaining milliseconds as a
	 * Long, and what -1 ends the countdown. Both cases rewrite sendSmsButton and the static
	 * countdownMillis.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:

				sendSmsButton.setClickable(true);
				sendSmsButton.setText(getResources().getString(
						R.string.send_verification_code));
				// Resetting to the full 60000 ms marks that no countdown is running, which is the
				// value resumeCountdown compares against.
				countdownMillis = 60 * 1000;
				break;
			case 1:
				long millisUntilFinished = (Long) msg.obj;
				// Worked example: a tick carrying 45300 ms shows 45 seconds after integer division
				// and saves 45300 for a later resume.
				String text = String.format(
						getString(R.string.once_again_to_get),
						millisUntilFinished / 1000);
				sendSmsButton.setText(text);
				countdownMillis = millisUntilFinished;
				sendSmsButton.setClickable(false);
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_page);
		inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		// Must run after initViews, because resumeCountdown touches sendSmsButton.
		this.resumeCountdown();
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.back);
		titleText = (TextView) findViewById(R.id.title_center);
		sendSmsButton = (TextView) findViewById(R.id.send_sms);
		areaCodeEdit = (EditText) findViewById(R.id.numberEdit);
		phoneEdit = (EditText) findViewById(R.id.phone);
		passwordEdit = (EditText) findViewById(R.id.password);
		verificationEdit = (EditText) findViewById(R.id.verification_code);
		eyeCheckBox = (CheckBox) findViewById(R.id.login_eye);
		allowCheckBox = (CheckBox) findViewById(R.id.isallow_button);
		sureButton = (Button) findViewById(R.id.sure);
		titleText.setText(R.string.modify_password);
		backButton.setOnClickListener(clickListener);
		sureButton.setOnClickListener(clickListener);
		sendSmsButton.setOnClickListener(clickListener);
		// Checked shows the password as plain text, and unchecked restores the masked text class.
		// The selection call then puts the cursor back at the end of the text after the input type
		// changes.
		eyeCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							passwordEdit
									.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						} else {
							passwordEdit
									.setInputType(InputType.TYPE_CLASS_TEXT
											| InputType.TYPE_TEXT_VARIATION_PASSWORD);
						}
						passwordEdit.setSelection(passwordEdit.getText()
								.length());
					}
				});
	}

	/**
	 * Hides the keyboard for the focused view and returns the result of that request, so the touch
	 * counts as handled only when the request reports true. Any exception is printed and leaves
	 * the result false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean isOpen = false;
		try {
			isOpen = inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOpen;
	}

	/**
	 * Posts the area code, phone and type as a signed text body. The request is tagged with this
	 * activity so that onDestroy can cancel it.
	 */
	private void sendVerificationCode(String code, String phone, String type) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("code", code);
		params.put("phone", phone);
		params.put("type", type);
		OkHttpUtils.postString().tag(this)
				.url("https://api.service.example/v1/verification/code/")
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(RequestSigner.sign(this, params)).build()
				.execute(new FastCallback<ProtocolSms>(new GsonSerializer()) {
					@Override
					public void onResponse(ProtocolSms response, int id) {
						handleSmsResponse(response, id);
					}

					// On a transport failure the send button is restored to its clickable initial
					// label so the user can retry.
					@Override
					public void onError(Call call, Exception e, int id) {
						dismissLoading();
						sendSmsButton.setClickable(true);
						sendSmsButton.setText(getResources().getString(
								R.string.send_verification_code));
						NetworkErrorHandler.showNetworkError(id, e.getMessage(), ModifyActivity.this);
					}


					// A server code of "0" counts as success and starts the countdown from
					// countdownMillis, which is 60000 ms unless an earlier countdown left less.
					// Any other code unlocks the button. A null response only hides the loading
					// indicator and leaves the button locked.
					public void handleSmsResponse(ProtocolSms response, int id) {
						dismissLoading();
						if (response != null) {
							ToastUtil.showToast(ModifyActivity.this,
									response.getMsg());
							if (response.getCode().equals("0")) {
								countDownTimer = new CountdownTickTimer(
										countdownMillis, 1000, handler);
								countDownTimer.start();
							} else {
								sendSmsButton.setClickable(true);
								sendSmsButton.setText(getResources().getString(
										R.string.send_verification_code));
							}
						}
					}
				});
	}

	/**
	 * Only the result of PasswordHasher.hash goes into the body for the password; the other fields
	 * are sent as entered, with the area code already prefixed by a plus.
	 */
	private void updatePassword(String code, String phone, String pawd,
			String verification_code) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("code", code);
		params.put("phone", phone);
		params.put("password", PasswordHasher.hash(pawd));
		params.put("verification_code", verification_code);
		OkHttpUtils
				.postString()
				.tag(this)
				.url("https://api.service.example/v1/password/update/")
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(RequestSigner.sign(this, params))
				.build()
				.execute(
						new FastCallback<ProtocolPassword>(
								new GsonSerializer()) {
							@Override
							public void onResponse(ProtocolPassword response,
									int id) {
								handlePasswordResponse(response, id);
							}

							@Override
							public void onError(Call call, Exception e, int id) {
								dismissLoading();
								NetworkErrorHandler.showNetworkError(id, e.getMessage(), ModifyActivity.this);
								
							}

							public void handlePasswordResponse(
									ProtocolPassword response, int id) {
								dismissLoading();
								if (response != null) {
									ToastUtil.showToast(ModifyActivity.this, response.getMsg());
									// On success the timer is ended with cancelAndFinish before
									// the screen exits. The null check covers an instance where no
									// timer was ever started.
									if (response.getCode().equals("0")) {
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
	 * Starts a timer only when countdownMillis differs from the full 60000 ms, meaning an earlier
	 * instance left a countdown running. For example, 45300 ms left restarts at 45300 with 1000 ms
	 * ticks and keeps the button locked.
	 */
	private void resumeCountdown() {
		if (countdownMillis != 60 * 1000) {
			sendSmsButton.setClickable(false);
			countDownTimer = new CountdownTickTimer(countdownMillis, 1000,
					handler);
			countDownTimer.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Drops the "Login" preference when it holds "1"; any other value, or a missing one read
		// as "", is left untouched.
		if (LoginPrefs.getString(this, "Login", "").equals("1")) {
			LoginPrefs.remove(this, "Login");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
				.getWindowToken(), 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels every request built with tag(this), so their pending calls are stopped once the
		// screen is destroyed.
		OkHttpUtils.getInstance().cancelTag(this);
	}

}
