/*
 * Lets a signed-in user change the login password after confirming it with an SMS code sent to the
 * account's phone. Clicks pass through the debounced listener to sendVerificationCode or
 * resetPassword, both of which post signed requests tagged with this activity. After a code is
 * sent, handler drives the countdown: it relabels and recolours the send button and keeps the
 * remaining time in the static countdownMillis. A successful reset stores the new password, logs
 * the user out, opens LoginActivity and finishes the security and settings screens.
 */
package com.cynodor.view.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.cynodor.R;
import com.cynodor.account.UserDao;
import com.cynodor.bean.ProtocolResultMsg;
import com.cynodor.bean.ProtocolSms;
import com.cynodor.crypto.PasswordHasher;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.ActivityStack;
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
 * 修改登录密码
 *
 */
public class ModifyPasswordActivity extends BaseActivity {
	private EditText passwordEdit, phoneEdit, verificationEdit, areaCodeEdit;
	private TextView sendCodeButton, confirmButton, titleText;
	private DDApplication app;
	private ImageView backButton;
	private InputMethodManager inputMethodManager;
	private CountdownTickTimer countDownTimer;
	// Remaining countdown, static so a reopened screen keeps the current value
	public static long countdownMillis = 60 * 1000;
	/**
	 * Sending a code here applies no field checks. The area code and phone come straight from the
	 * inputs, which initViews fills and locks when the app holds a phone.
	 */
	ClickDebounceListener clickListener = new ClickDebounceListener() {

		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
			case R.id.send_verification_code:
				String mobile = phoneEdit.getText().toString();
				String area_codetext = areaCodeEdit.getText().toString();
				sendCodeButton.setClickable(false);
				showLoading();
				sendVerificationCode("+" + area_codetext, mobile, "1");
				break;

			case R.id.confirm:
				String phonetext = phoneEdit.getText().toString();
				String verificationtext = verificationEdit.getText().toString();
				String area_codestr = areaCodeEdit.getText().toString();
				String passwordtext = passwordEdit.getText().toString();

				// Checks run in order: a non-empty password of at least 6 characters with no upper
				// bound, then a 6-character code. The token is taken from the application object.
				if (StringUtil.isEmpty(passwordtext)) {
					showToast(R.string.pass_unnull);
				} else if (passwordtext.length() < 6) {
					showToast(R.string.pass_length);
				} else if (StringUtil.isEmpty(verificationtext)) {
					showToast(R.string.code_unnull);
				} else if (verificationtext.length() != 6) {
					showToast(R.string.code_length);
				} else {
					showLoading();
					resetPassword(app.getToken(), passwordtext, "+"
							+ area_codestr, phonetext, verificationtext);
				}
				break;

			case R.id.back:
				inputMethodManager.hideSoftInputFromWindow(v
						.getWindowToken(), android.view.inputmethod.InputMethodManager.HIDE_NOT_ALWAYS);
				exit();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Handles countdown messages. what 1 is a tick whose obj holds the remaining milliseconds as a
	 * Long, and what -1 ends the countdown and makes the button usable again.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:

				sendCodeButton.setClickable(true);
				sendCodeButton.setText(ModifyPasswordActivity.this
						.getResources().getString(
								R.string.send_verification_code));
				sendCodeButton.setBackgroundColor(ModifyPasswordActivity.this.getResources().getColor(R.color._f3511d));
				// Restoring the full 60000 ms means the next successful send counts down from a
				// whole minute.
				countdownMillis = 60 * 1000;
				break;
			case 1:
				long millisUntilFinished = (Long) msg.obj;
				String text = String.format(
						getString(R.string.once_again_to_get),
						millisUntilFinished / 1000);
				sendCodeButton.setText(text);
				// During the countdown the button is greyed with _a5a5a5 and relabelled on each
				// tick. For example, 30900 ms remaining shows 30 seconds after integer division.
				sendCodeButton.setBackgroundColor(ModifyPasswordActivity.this.getResources().getColor(R.color._a5a5a5));
				countdownMillis = millisUntilFinished;
				sendCodeButton.setClickable(false);
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// app must be set before initViews, because initViews reads the stored phone and area code
		// from it.
		app = (DDApplication) getApplication();
		initViews();
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.back);
		titleText = (TextView) findViewById(R.id.title_center);
		titleText.setText(R.string.modify_password);
		passwordEdit = (EditText) findViewById(R.id.password);
		phoneEdit = (EditText) findViewById(R.id.phone);
		verificationEdit = (EditText) findViewById(R.id.verification_code);
		areaCodeEdit = (EditText) findViewById(R.id.area_code);
		sendCodeButton = (TextView) findViewById(R.id.send_verification_code);
		confirmButton = (TextView) findViewById(R.id.confirm);
		sendCodeButton.setOnClickListener(clickListener);
		confirmButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		// With a non-empty stored phone, the area code and phone fields are prefilled and
		// disabled. With a null or empty phone, the user types both.
		if (app.getPhone() != null && !"".equals(app.getPhone())) {
			areaCodeEdit.setEnabled(false);

			areaCodeEdit.setText(app.getAreaCode());
			phoneEdit.setText(app.getPhone());
			phoneEdit.setEnabled(false);
		}
	}

	/**
	 * Posts the prefixed area code, phone and type "1" as a signed text body, tagged so that
	 * onDestroy can cancel it.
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

					@Override
					public void onError(Call call, Exception e, int id) {
						dismissLoading();
						sendCodeButton.setClickable(true);
						sendCodeButton.setText(ModifyPasswordActivity.this
								.getResources().getString(
										R.string.send_verification_code));
						NetworkErrorHandler.showNetworkError(id, e.getMessage(), ModifyPasswordActivity.this);
					}


					// Server code "0" starts a timer from countdownMillis; any other code unlocks
					// the button with its default label. A null response only hides the loading
					// indicator.
					public void handleSmsResponse(ProtocolSms response, int id) {
						dismissLoading();
						if (response != null) {
							ToastUtil.showToast(ModifyPasswordActivity.this,
									response.getMsg());
							if (response.getCode().equals("0")) {
								countDownTimer = new CountdownTickTimer(
										countdownMillis, 1000, handler);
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

	/**
	 * Sends the session token, the hashed new password, the prefixed area code, the phone and the
	 * code. Only the hash is put in the body, while the plain new_password is kept for the success
	 * path.
	 */
	private void resetPassword(String token, String new_password, String code,
			String phone, String verification_code) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("password", PasswordHasher.hash(new_password));
		params.put("code", code);
		params.put("phone", phone);
		params.put("verification_code", verification_code);
		OkHttpUtils
				.postString()
				.tag(this)
				.url("https://api.service.example/v1/password/update/")
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(RequestSigner.sign(this, params))
				.build()
				.execute(
						new FastCallback<ProtocolResultMsg>(
								new GsonSerializer()) {
							@Override
							public void onResponse(ProtocolResultMsg response,
									int id) {
								handleResetResponse(response, id);
							}

							@Override
							public void onError(Call call, Exception e, int id) {
								dismissLoading();
								NetworkErrorHandler.showNetworkError(id, e.getMessage(), ModifyPasswordActivity.this);
							}


							public void handleResetResponse(
									ProtocolResultMsg response, int id) {
								dismissLoading();
								if (response != null) {
									ToastUtil.showToast(
											ModifyPasswordActivity.this,
											response.getMsg());
									if (response.getCode().equals("0")) {
										// The new password is written to app and saved with
										// UserDao before clearUserData runs, and getUid is read
										// for the push unbind while the user data is still
										// present.
										app.setPassword(new_password);
										UserDao.updateUser(
												ModifyPasswordActivity.this,
												app);
										PushManager.getInstance()
												.unBindAlias(ModifyPasswordActivity.this,
														app.getUid(), true);
										LoginPrefs.remove(ModifyPasswordActivity.this,
												"bindalias");
										app.clearUserData();
										setAutoLogin(false);
										// Opens the login screen with the in_to_top animation,
										// then finishes SecurityActivity and SettingActivity. Any
										// failure there is only printed, so exit() still runs.
										BaseActivity
												.showActivity(
														ModifyPasswordActivity.this,
														LoginActivity.class);
										ModifyPasswordActivity.this.overridePendingTransition(
												R.anim.in_to_top,
												R.anim.to_static);
										
										try {
											ActivityStack.getInstance()
													.finishActivity(SecurityActivity.class);
											ActivityStack.getInstance().finishActivity(
													SettingActivity.class);
										} catch (Exception e1) {
											e1.printStackTrace();
										}
										exit();
									}
								}
							}
						});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// getCurrentFocus can return null when no view has focus, so the keyboard is hidden only
		// when one does.
		View focus = getCurrentFocus();
		if (focus != null) {
			inputMethodManager.hideSoftInputFromWindow(focus
					.getWindowToken(), android.view.inputmethod.InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Drops the "Login" preference when it holds "1"; any other stored value is kept.
		if (LoginPrefs.getString(this, "Login", "").equals("1")) {
			LoginPrefs.remove(this, "Login");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels all requests tagged with this activity, so no pending reset or SMS call keeps
		// running once the screen is destroyed.
		OkHttpUtils.getInstance().cancelTag(this);
	}

}
