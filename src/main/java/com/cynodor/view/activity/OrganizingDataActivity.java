/*
 * Lets the user pick an avatar image and enter a nickname, then saves both to the server. Tapping
 * the avatar opens a photo chooser built on a TakePhoto instance that is wrapped for permission
 * checks. The picked image returns through onActivityResult into takeSuccess, which uploads the
 * compressed file, and a successful upload stores the returned URL in avatarUrl and shows the
 * image. Submitting checks the nickname, then posts a signed request with avatarUrl and the token,
 * and closes the screen when the server answers code "0". A permission request that must wait is
 * kept in pendingPermission until onRequestPermissionsResult resumes it.
 */
package com.cynodor.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;
import com.cynodor.R;
import com.cynodor.app.AppInitializer;
import com.cynodor.bean.ProtocolImage;
import com.cynodor.bean.ProtocolPerfect;
import com.cynodor.dialog.PhotoChooseDialog2;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.request.RequestSigner;
import com.cynodor.tools.StringUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.CircleImageView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * Screen where the user sets a nickname and an avatar, opened after registering. The avatar is
 * uploaded first and its URL goes with the nickname save.
 */
public class OrganizingDataActivity extends BaseActivity implements
		View.OnClickListener, TakePhoto.TakeResultListener, InvokeListener {

	private CircleImageView avatarView;

	private Button submitButton;

	private ImageView backView;

	private EditText nicknameInput;

	private TakePhoto takePhoto;

	/**
	 * Holds the TakePhoto call whose permission check returned WAIT, so onRequestPermissionsResult
	 * can hand it back to PermissionManager once the user answers.
	 */
	private InvokeParam pendingPermission;

	private InputMethodManager inputMethodManager;

	private DDApplication application;

	/** URL of the uploaded avatar, "" until one is uploaded. */
	private String avatarUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_organizing_data);
		this.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		this.application = ((DDApplication) getApplication());

		findViews();
		initListeners();
	}

	private void initListeners() {
		this.backView.setOnClickListener(this);
		this.avatarView.setOnClickListener(this);
		this.submitButton.setOnClickListener(this);
	}

	private void findViews() {
		this.backView = (ImageView) findViewById(R.id.back);
		this.avatarView = (CircleImageView) findViewById(R.id.networkImageView);
		this.nicknameInput = (EditText) findViewById(R.id.organizing_data_et);
		this.submitButton = (Button) findViewById(R.id.organizing_data_btn);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.networkImageView:
			// The dialog gets the lazily built TakePhoto from getTakePhoto, the same instance
			// onActivityResult later uses, so the pick result reaches the object that started it.
			PhotoChooseDialog2 photodialog = new PhotoChooseDialog2(
					OrganizingDataActivity.this,
					getTakePhoto());
			photodialog.show();
			break;
		case R.id.organizing_data_btn:
			String mOrganizingDataEttext = this.nicknameInput.getText()
					.toString();

			// Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS; the keyboard is hidden before
			// validation, so it also goes away when a toast rejects the nickname.
			this.inputMethodManager.hideSoftInputFromWindow(
					this.nicknameInput.getWindowToken(), 2);

			// An empty nickname, or one whose length StringUtil rejects, stops here with a toast
			// before the loading indicator is shown, so no request starts.
			if (StringUtil.isEmpty(mOrganizingDataEttext)) {
				this.showToast(R.string.nickname_unnull);
				return;
			}

			if (StringUtil.isNameLengthInvalid(mOrganizingDataEttext)) {
				this.showToast(R.string.nickname_length);
				return;
			}
			// Both callbacks of saveProfile dismiss this loading indicator, on success and on
			// failure.
			showLoading();
			// The profile field carries the uploaded avatar's URL, "" when none was picked.
			saveProfile(avatarUrl, mOrganizingDataEttext, this.application.getToken());
			break;
		case R.id.back:
			exit();
			break;
		}
	}

	/**
	 * Sends the avatar URL, nickname and token as one signed plain-text body built by
	 * RequestSigner; the request is tagged with this activity so onDestroy can cancel it.
	 */
	private void saveProfile(String profile, String nickname, String token) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("profile", profile);
		params.put("nickname", nickname);
		params.put("token", token);
		OkHttpUtils.postString()
				.tag(this)
				.url("https://api.sample.example/v1/user/profile/save/")
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(RequestSigner.sign(this, params))
				.build()
				.execute(

				new FastCallback<ProtocolPerfect>(new GsonSerializer()) {
					@Override
					public void onResponse(ProtocolPerfect response, int id) {
						handleResponse(response, id);
					}

					@Override
					public void onError(Call arg0, Exception arg1, int arg2) {
						dismissLoading();
						NetworkErrorHandler.showNetworkError(arg2,
								arg1.getMessage(),
								OrganizingDataActivity.this);
					}

					public void handleResponse(
							ProtocolPerfect response, int id) {
						dismissLoading();
						// Only code "0" closes the screen; a null reply or any other code just
						// dismisses the loader and leaves the user on the form, with no message.
						if ((response != null)
								&& (response.getCode().equals("0"))) {
							exit();
						}
					}
				});
	}

	/**
	 * Uploads the image as multipart form data with a type field, which takeSuccess sets to "0";
	 * on success the first URL in the reply becomes avatarUrl, which the next save sends.
	 */
	private void uploadAvatar(File file, String type) {
		OkHttpUtils.post().addParams("type", type)
				.addFile("file", file.getName(), file)
				.url("https://api.sample.example/v1/upload/image/").build()
				.execute(new FastCallback<ProtocolImage>(new GsonSerializer()) {
					@Override
					public void onResponse(ProtocolImage response, int id) {
						handleResponse(response, id);
					}

					@Override
					public void onError(Call arg0, Exception arg1, int arg2) {
						dismissLoading();
						NetworkErrorHandler.showNetworkError(arg2,
								arg1.getMessage(),
								OrganizingDataActivity.this);
					}

					public void handleResponse(
							ProtocolImage response, int id) {
						dismissLoading();
						if ((response != null) && (response.getCode().equals("0"))) {
							// If the reply holds no URL, get(0) throws, the exception is logged,
							// and avatarUrl keeps its previous value.
							try {
								avatarUrl = response.getData().get(0);
								Glide.with(OrganizingDataActivity.this)
								.load(response.getData().get(0))
								.dontAnimate().placeholder(R.mipmap.default_try)
								.into(avatarView);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * Built on first use and reused afterwards, so the chooser dialog and onActivityResult share
	 * one instance and its state.
	 */
	public TakePhoto getTakePhoto() {
		if (this.takePhoto == null) {
			// wrap the TakePhoto instance so runtime permissions are checked through invoke()
			this.takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(
					new TakePhotoImpl(this, this));
		}
		return this.takePhoto;
	}

	@Override
	public com.jph.takephoto.permission.PermissionManager.TPermissionType invoke(
			InvokeParam invokeParam) {
		// WAIT means a runtime permission request is underway, so the call is parked and resumed
		// from onRequestPermissionsResult; any other result is returned without storing anything.
		PermissionManager.TPermissionType type = PermissionManager.checkPermission(
				TContextWrap.of(this), invokeParam.getMethod());
		if (PermissionManager.TPermissionType.WAIT.equals(type))
			this.pendingPermission = invokeParam;
		return type;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(
				requestCode, permissions, grantResults);
		// Hands the parked call back to PermissionManager together with the user's answer.
		PermissionManager.handlePermissionsResult(this, type,
				this.pendingPermission, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The gallery and camera results go to TakePhoto, which calls takeSuccess.
		getTakePhoto().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void takeSuccess(TResult result) {
		// The compressed file is uploaded, while the original path goes to saveImagePath.
		File file = new File(result.getImage().getCompressPath());
		AppInitializer.saveImagePath(result.getImage().getOriginalPath(),
				OrganizingDataActivity.this);
		// The upload starts before the loading indicator appears; the upload callbacks dismiss it
		// whether the upload succeeds or fails.
		uploadAvatar(file, "0");
		showLoading();
	}

	/**
	 * A failed or cancelled pick changes nothing: the avatar image and avatarUrl stay as they
	 * were.
	 */
	@Override
	public void takeFail(TResult result, String msg) {

	}

	@Override
	public void takeCancel() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any request still running that is tagged with this activity, which here is the
		// profile save.
		OkHttpUtils.getInstance().cancelTag(this);
	}

}
