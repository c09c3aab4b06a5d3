/*
 * Composes a post for one order: a description limited to 200 characters plus up to nine pictures,
 * with an optional link to the related activity. Pictures are taken or chosen through the
 * TakePhoto library, which is created lazily and routes permission checks through invoke. Each
 * picked batch is uploaded, and the strings the server returns are appended to the pictures list
 * that backs the grid. Submitting joins those strings with commas and posts them with the text and
 * order id. When the response reports a reward, a dialog is shown and given the handler; message
 * 1113 on that handler finishes the screen with RESULT_OK.
 */
package com.cynodor.view.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.cynodor.adapter.PublishPhotoAdapter;
import com.cynodor.request.RequestSigner;
import com.cynodor.callback.ClickListener;
import com.cynodor.bean.ProtocolImage;
import com.cynodor.bean.ProtocolPart;
import com.cynodor.dialog.PhotoChooseDialog;
import com.cynodor.dialog.ShareCallbackHandlerDialog;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.MyGridView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * Acts as its own click, grid-item, TakePhoto result, permission and picture-removal listener.
 */
public class Edit_BaskActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, TakePhoto.TakeResultListener, InvokeListener, ClickListener {

	private InputMethodManager inputMethodManager;
	private ImageView backButton;
	private Button submitButton;
	private MyGridView gridView;
	private PhotoChooseDialog photoDialog;
	private PublishPhotoAdapter photoAdapter;
	private TextView titleView;
	private TextView countView;
	private EditText contentEdit;
	protected boolean textEdited;
	private RelativeLayout autographLayout;
	private DDApplication app;

	private String orderId;
	private String activityUrl;
	private String activityName, activityId;
	private ImageView activityImage;
	private TextView activityNameView;
	private LinearLayout activityInfoLayout;

	private TakePhoto takePhoto;
	private InvokeParam invokeParam;

	/**
	 * Holds the server strings for uploaded pictures, in grid order. The grid cell at index size()
	 * is the add cell.
	 */
	List<String> pictures = new ArrayList<String>();
	/**
	 * Caps how many more pictures the chooser may return: with 3 uploaded, the dialog is opened
	 * with a limit of 6.
	 */
	private int maxPictures = 9;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calling getTakePhoto here creates the instance early, so it can restore its own state
		// from the saved bundle before any result comes back.
		getTakePhoto().onCreate(savedInstanceState);

		// With no extras these fields stay null. activity_id is read only here, and the click on
		// the activity block sends it on.
		if(getIntent().getExtras()!=null){
			Bundle bundle = getIntent().getExtras();
			orderId = bundle.getString("order_id", "");
			activityId = bundle.getString("activity_id", "");
			activityUrl = bundle.getString("activity_url", "");
			activityName = bundle.getString("activity_name", "");
		}
		
		setContentView(R.layout.edit_bask);
		inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		app = (DDApplication) this.getApplication();
		// Reads three of the same keys again. With no extras, the null bundle throws and the catch
		// leaves the fields as they were.
		try {
			Bundle bundle = getIntent().getExtras();
			orderId = bundle.getString("order_id", "");
			activityUrl = bundle.getString("activity_url", "");
			activityName = bundle.getString("activity_name", "");

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The keyboard starts hidden, and the window resizes instead of panning when the keyboard
		// opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		WindowManager wm = this.getWindowManager();
		wm.getDefaultDisplay();
		initViews();
		initListeners();

	}

	private void initViews() {
		gridView = (MyGridView) findViewById(R.id.gridview);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		contentEdit = (EditText) this.findViewById(R.id.input_et);
		countView = (TextView) this.findViewById(R.id.input_count);

		titleView = (TextView) findViewById(R.id.title_center);
		titleView.setText(R.string.my_bask);

		backButton = (ImageView) findViewById(R.id.back);
		submitButton = (Button) findViewById(R.id.submit);
		autographLayout = (RelativeLayout) findViewById(R.id.autograph_input);

		contentEdit.addTextChangedListener(textWatcher);

		countView.setText("0/200");

		activityImage = (ImageView) this.findViewById(R.id.activity_img);
		// Loads the activity picture from the URL passed in the extras.
		Glide.with(this).load(activityUrl).into(activityImage);
		activityNameView = (TextView) this.findViewById(R.id.activity_name);
		activityNameView.setText(activityName);
		activityInfoLayout = (LinearLayout) this
				.findViewById(R.id.activity_info);
	}

	private void initListeners() {

		submitButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		autographLayout.setOnClickListener(this);
		activityInfoLayout.setOnClickListener(this);

		// The adapter gets the live pictures list and this activity as its ClickListener, so a
		// delete tap on a cell comes back to click with the cell's index as its tag.
		photoAdapter = new PublishPhotoAdapter(this, pictures, this, maxPictures);
		gridView.setOnItemClickListener(this);
		gridView.setAdapter(photoAdapter);
		photoAdapter.notifyDataSetChanged();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_info:
			Bundle bundle = new Bundle();
			bundle.putString("activity_id", activityId);
			BaseActivity.showActivity(Edit_BaskActivity.this,
					DetailsFragmentActivity.class, bundle);
			break;
		case R.id.autograph_input:
			contentEdit.requestFocus();
			inputMethodManager.showSoftInput(contentEdit,
					InputMethodManager.SHOW_FORCED);
			break;
		case R.id.submit:
			inputMethodManager.hideSoftInputFromWindow(
					contentEdit.getWindowToken(), 0);
			String input_et_text = contentEdit.getText().toString();
			String ss = pictures.toString();

			// Turns the list's toString into a comma list: ["a", "b"] prints as "[a, b]" and
			// becomes "a,b", while an empty list gives "". Spaces inside the strings are removed
			// as well.
			String pictures_path = ss.substring(1, ss.length() - 1).replace(
					" ", "");
			// Only the text is required; pictures may be empty. The satisfaction value is always
			// sent as an empty string.
			if (StringUtil.isEmpty(input_et_text)) {
				ToastUtil.showToastById(Edit_BaskActivity.this,
						R.string.please_descripe_base);
			} else {
				showLoading();
				submitBask(app.getToken(), orderId, "",
						input_et_text, pictures_path);
			}

			break;
		case R.id.back:
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			exit();
			break;

		}

	}

	/**
	 * 上传晒单图片
	 * 
	 * @param files
	 * @param type
	 */
	private void uploadPictures(Map<String, File> files, String type) {
		// Sends a multipart post with every file under the "name" field and the given type. The
		// loading dialog is shown by the caller, takeSuccess, after this call returns.
		OkHttpUtils.post().tag(this)
				.addParams("type", type)
				.files("name", files)
				.url("https://api.shop.example/v1/upload/image/").build()
				.execute(new FastCallback(new GsonSerializer()) {
					@Override
					public void onResponse(Object object, int id) {
						handleResponse((ProtocolImage) object, id);
					}

					@Override
					public void onError(Call arg0, Exception arg1, int id) {
						dismissLoading();
						NetworkErrorHandler.showNetworkError(id,
								arg1.getMessage(), Edit_BaskActivity.this);
					}

					public void handleResponse(ProtocolImage response, int id) {
						dismissLoading();
						if (response != null) {
							if (response.getCode().equals("0")) {
								// Appends the returned strings in the order the server lists them,
								// so the grid shows the new pictures after the existing ones.
								pictures.addAll(response.getData());
								photoAdapter.notifyDataSetChanged();
							}
						} 
					}
				});
	}

	/**
	 * 按订单号提交晒单信息
	 */
	private void submitBask(String token, String order_id,
			String satisfaction, String content, String img) {
		// Signs the token, order id, satisfaction, content and img with RequestSigner and sends
		// them as a plain-text body.
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("token", token);
		parameters.put("order_id", order_id);
		parameters.put("satisfaction", satisfaction);
		parameters.put("content", content);
		parameters.put("img", img);
		OkHttpUtils.postString()
				.tag(this)
				.url("https://api.shop.example/v1/show/save/")
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(RequestSigner.sign(this, parameters)).build()
				.execute(new FastCallback(new GsonSerializer()) {
					@Override
					public void onResponse(Object object, int id) {
						handleResponse((ProtocolPart) object, id);
					}

					@Override
					public void onError(Call arg0, Exception arg1, int id) {
						dismissLoading();
						NetworkErrorHandler.showNetworkError(id,
								arg1.getMessage(), Edit_BaskActivity.this);
					}

					public void handleResponse(ProtocolPart response, int id) {
						dismissLoading();
						if (response != null) {
							ToastUtil.showToast(Edit_BaskActivity.this,
									response.getMsg());
							if (response.getCode().equals("0")) {
								try {
									// The dialog is shown when either value is not "-1": growth
									// "5" with bean "-1" shows it, while both "-1" shows nothing
									// and leaves the screen open. A null data object throws and is
									// caught.
									if (!response.getData().getGrowth_val()
											.equals("-1")
											|| !response.getData()
													.getTrybean_number()
													.equals("-1")) {
										ShareCallbackHandlerDialog share_callback_dialog = new ShareCallbackHandlerDialog(
												Edit_BaskActivity.this,
												response.getData()
														.getTrybean_number(),
												response.getData()
														.getGrowth_val(),
												handler);
										share_callback_dialog.show();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
	}

	/**
	 * RESULT_OK tells the calling screen that the post was saved.
	 */
	private void finishWithResult() {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		this.exit();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {

			inputMethodManager.hideSoftInputFromWindow(
					contentEdit.getWindowToken(), 0);
			// Only the add cell, at index getPictureCount(), opens the chooser; taps on existing
			// pictures do nothing.
			if (position == getPictureCount()) {
				photoDialog = new PhotoChooseDialog(this, getTakePhoto(), maxPictures
						- pictures.size());
				photoDialog.show();
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private int getPictureCount() {
		return pictures == null ? 0 : pictures.size();
	}

	@Override
	public void click(View v) {
		// The tag is unboxed to an int so that List.remove(int) removes by position rather than
		// searching for an equal object.
		int tag = (Integer) v.getTag();
		pictures.remove(tag);
		photoAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results reach TakePhoto, so a cancelled camera or gallery call is
		// dropped here.
		if (resultCode == RESULT_OK) {
			getTakePhoto().onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the "Login" flag without reloading anything on this screen.
		if (LoginPrefs.getString(this, "Login", "").equals("1")) {
			LoginPrefs.remove(this, "Login");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets TakePhoto save the state it needs, such as a pending capture, before the activity
		// may be recreated.
		getTakePhoto().onSaveInstanceState(outState);//使用takephoto
		outState.putString("order_id", orderId);
		outState.putString("activity_url", activityUrl);
		outState.putString("activity_name", activityName);
	}

	/**
	 * Updates the length counter on every change and removes input once the text goes past 200
	 * characters.
	 */
	TextWatcher textWatcher = new TextWatcher() {

		private CharSequence previousText;// 记录实时改变前的内容

		private int selectionStart;

		private int selectionEnd;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before,
				int count) {
			previousText = s;

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			int len = s.length();
			if (len < 0) {
				countView.setText("0/" + 200);
				return;
			}
			if (s.length() > 200) {
				countView.setText("0");
				return;
			}
			// The counter shows the current length out of 200, for example "57/200"; past 200, it
			// shows "0" instead.
			countView.setText(s.length() + "/200");

		}

		@Override
		public void afterTextChanged(Editable s) {
			textEdited = true;
			selectionStart = contentEdit.getSelectionStart();
			selectionEnd = contentEdit.getSelectionEnd();
			// When the earlier text was already over 200 characters, this deletes from one before
			// the cursor to the selection end, then sets the text back and restores the cursor
			// position.
			if (previousText.length() > 200) {
				s.delete(selectionStart - 1, selectionEnd);
				int tempSelection = selectionStart;
				contentEdit.setText(s);
				contentEdit.setSelection(tempSelection);
			}
		}
	};

	/**
	 * Receives messages from the share dialog; only what 1113 is handled.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// sent by the share callback dialog
			case 1113:
				finishWithResult();
				break;

			default:
				break;
			}

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		OkHttpUtils.getInstance().cancelTag(this);
	}

	/**
	 * Binds a TakePhotoImpl through TakePhotoInvocationHandler, so calls that need a permission
	 * first go through invoke on this activity.
	 */
	public TakePhoto getTakePhoto() {
		if (takePhoto == null) {
			takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(
					new TakePhotoImpl(this, this));
		}
		return takePhoto;
	}

	@Override
	public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
		PermissionManager.TPermissionType type = PermissionManager.checkPermission(
				TContextWrap.of(this), invokeParam.getMethod());
		if (PermissionManager.TPermissionType.WAIT.equals(type)) {
			this.invokeParam = invokeParam;
		}
		return type;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionManager.TPermissionType type = PermissionManager
				.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		// Passes the saved invokeParam so a granted permission resumes the photo call that was
		// waiting.
		PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
	}

	@Override
	public void takeSuccess(TResult result) {
		// Each compressed path is both the map key and the file, so the same path picked twice is
		// uploaded once.
		Map<String, File> files = new HashMap<String, File>();
		for (int i = 0; i < result.getImages().size(); i++) {
			files.put(result.getImages().get(i).getCompressPath(), new File(
					result.getImages().get(i).getCompressPath()));
		}
		// Type "1" is sent with every picture upload from this screen.
		uploadPictures(files, "1");
		showLoading();
	}

	@Override
	public void takeFail(TResult result, String msg) {
	}

	@Override
	public void takeCancel() {
	}
}
