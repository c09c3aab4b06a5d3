/*
 * A complaint form screen in which the user picks a category, types a description and an optional
 * phone number, attaches photos, and submits. Photos come from the TakePhoto library through
 * PhotoChooseDialog, are uploaded right away by uploadImages, and the server-returned paths are
 * appended to the shared pictures list that also backs the grid adapter. On submit that list is
 * flattened into one comma-separated string and sent by submitComplaint with complaintType and
 * joinId. The radio group keeps those two fields in step with the category ids received from the
 * intent or saved state, and a successful submit closes the screen.
 */
package com.cynodor.view.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.cynodor.bean.ProtocolImage;
import com.cynodor.bean.ProtocolResultMsg;
import com.cynodor.callback.ClickListener;
import com.cynodor.dialog.PhotoChooseDialog;
import com.cynodor.request.RequestSigner;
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
 * @description: 活动投诉界面
 */

public class ComplaintsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TakePhoto.TakeResultListener, InvokeListener, ClickListener {
    private RelativeLayout autographLayout;
    private EditText contentEdit;
    private EditText phoneEdit;
    private ImageView backView;
    private Button submitButton;
    private TextView titleView;
    private TextView inputCountView;
    protected boolean contentEdited;
    private MyGridView pictureGrid;
    private PublishPhotoAdapter pictureAdapter;
    /**
     * Image paths returned by the upload endpoint, in display order; the same list instance is
     * handed to PublishPhotoAdapter, so changing it and calling notifyDataSetChanged redraws the
     * grid.
     */
    private List<String> pictures = new ArrayList<>();
    private PhotoChooseDialog photoDialog;
    /**
     * Photo cap passed to the adapter; the choose dialog is given only the slots still free.
     */
    private int maxPictures = 4;
    private InputMethodManager inputMethodManager;
    private InputMethodManager inputManager;
    private DDApplication application;
    private TakePhoto takePhoto;
    private InvokeParam invokeParam;
    private RadioButton orderQuestionButton, activeQuestionButton, businessQuestionButton, otherQuestionButton;
    private RadioGroup radioGroup;
    /**
     * complainType holds the incoming category code ("1" business, "2" activity, "3" order,
     * anything else other); the three ids are the candidates for joinId.
     */
    private String activityId, bussinessId, orderId, complainType = "";
    //对应服务器端问题类型
    private String complaintType = "4", joinId = "";

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TakePhoto is given the saved state first so it can restore its own pending capture data.
        getTakePhoto().onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            orderId = savedInstanceState.getString("order_id", "");
            activityId = savedInstanceState.getString("activity_id", "");
            bussinessId = savedInstanceState.getString("bussiness_id", "");
            complainType = savedInstanceState.getString("complain", "");
        }

        setContentView(R.layout.complaints);
        Bundle bundle = getIntent().getExtras();
        // Intent extras are read after the saved state, so when the intent carries extras their
        // values replace the restored ones.
        if (bundle != null) {
            orderId = bundle.getString("order_id", "");
            activityId = bundle.getString("activity_id", "");
            bussinessId = bundle.getString("bussiness_id", "");
            complainType = bundle.getString("complain", "");
        }
        application = (DDApplication) getApplication();
        inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Keeps the keyboard hidden on entry and resizes the layout when it opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        WindowManager wm = this.getWindowManager();
        wm.getDefaultDisplay();
        initViews();
        initListeners();
        // Maps the incoming code to the server category and picks the matching id; when neither
        // bundle supplied a code, complainType stays "" and the else branch selects category 4
        // with an empty joinId.
        try {
            if (complainType.equals("1")) {
                // setChecked fires checkedChangeListener, already registered in initViews, which
                // sets the same two fields; the assignments below repeat those values.
                businessQuestionButton.setChecked(true);
                complaintType = "1";
                joinId = bussinessId;
            } else if (complainType.equals("2")) {
                activeQuestionButton.setChecked(true);
                complaintType = "2";
                joinId = activityId;
            } else if (complainType.equals("3")) {
                orderQuestionButton.setChecked(true);
                complaintType = "3";
                joinId = orderId;
            } else {
                otherQuestionButton.setChecked(true);
                complaintType = "4";
                joinId = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after setContentView, since every lookup here resolves against the inflated
     * complaints layout.
     */
    private void initViews() {
        pictureGrid = (MyGridView) findViewById(R.id.gridview);
        pictureGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        contentEdit = (EditText) findViewById(R.id.input_et);
        phoneEdit = (EditText) findViewById(R.id.complaints_phone);
        orderQuestionButton = (RadioButton) findViewById(R.id.order_question);
        activeQuestionButton = (RadioButton) findViewById(R.id.active_question);
        businessQuestionButton = (RadioButton) findViewById(R.id.business_question);
        otherQuestionButton = (RadioButton) findViewById(R.id.other_question);
        radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        inputCountView = (TextView) findViewById(R.id.input_count);
        titleView = (TextView) findViewById(R.id.title_center);
        titleView.setText(R.string.my_complaints);
        backView = (ImageView) findViewById(R.id.back);
        submitButton = (Button) findViewById(R.id.submit);
        autographLayout = (RelativeLayout) findViewById(R.id.autograph_input);
        contentEdit.addTextChangedListener(textWatcher);
        // Initial counter shown before any text is entered; the text watcher updates it
        // afterwards.
        inputCountView.setText("0/200");
        radioGroup.setOnCheckedChangeListener(checkedChangeListener);
    }

    private void initListeners() {
        submitButton.setOnClickListener(this);
        backView.setOnClickListener(this);
        autographLayout.setOnClickListener(this);
        // The adapter receives this activity as its ClickListener, so a delete tap on a photo
        // comes back through click().
        pictureAdapter = new PublishPhotoAdapter(this, pictures, this, maxPictures);
        pictureGrid.setOnItemClickListener(this);
        pictureGrid.setAdapter(pictureAdapter);
        pictureAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                // Users who are not logged in are sent to LoginActivity instead of submitting.
                if (isAutoLogin()) {
                    inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
                    String input_et_text = contentEdit.getText().toString();
                    String complaints_phone_text = phoneEdit.getText().toString();
                    String ss = pictures.toString();
                    // Flattens the list by trimming the brackets of toString and dropping spaces:
                    // ["a.jpg", "b.jpg"] gives "[a.jpg, b.jpg]", then "a.jpg, b.jpg", then
                    // "a.jpg,b.jpg"; an empty list gives "".
                    String pictures_path = ss.substring(1, ss.length() - 1).replace(" ", "");
                    // Only the description is required; phone and pictures may be empty.
                    if (StringUtil.isEmpty(input_et_text)) {
                        ToastUtil.showToastById(this, R.string.please_complaints_question);
                        return;
                    }
                    // Shown before the request; both the success and error callbacks dismiss it.
                    showLoading();
                    submitComplaint(application.getToken(), complaintType, joinId, input_et_text, pictures_path, complaints_phone_text);
                } else {
                    this.showActivity(this, LoginActivity.class);
                    overridePendingTransition(R.anim.in_to_top, R.anim.to_static);
                }
                break;
            case R.id.back:
                inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
                exit();
                break;
            // Tapping anywhere in the input area focuses the text box and forces the keyboard
            // open.
            case R.id.autograph_input:
                contentEdit.requestFocus();
                inputMethodManager.showSoftInput(contentEdit, InputMethodManager.SHOW_FORCED);
                break;
            default:
                break;
        }
    }

    private void uploadImages(Map<String, File> files, String type) {
        // Sends the files as multipart parts named "name" plus a type field, tagged with this
        // activity so onDestroy can cancel it.
        OkHttpUtils
                .post()
                .tag(this)
                .addParams("type", type)
                .files("name", files)
                .url("https://api.app-backend.example/v1/upload/image/")
                .build()
                .execute(new FastCallback(new GsonSerializer()) {

                    @Override
                    public void onResponse(Object object, int id) {
                        handleUploadResponse((ProtocolImage) object, id);
                    }

                    @Override
                    public void onError(Call arg0, Exception error, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, error.getMessage(), ComplaintsActivity.this);
                    }

                    public void handleUploadResponse(ProtocolImage object, int id) {
                        dismissLoading();
                        // Code "0" marks success, and the returned paths are appended after any
                        // existing ones; any other code only hides the loading indicator.
                        if (object != null && object.getCode().equals("0")) {
                            pictures.addAll(object.getData());
                            pictureAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    private void submitComplaint(String token, String type, String join_id, String content, String img, String phone) {
        // Every parameter is put into one map, which RequestSigner turns into the plain-text
        // request body.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("type", type);
        params.put("join_id", join_id);
        params.put("content", content);
        params.put("img", img);
        params.put("phone", phone);
        OkHttpUtils
                .postString()
                .tag(this)
                .url("https://api.app-backend.example/v1/user/complaint/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback(new GsonSerializer()) {

                    @Override
                    public void onResponse(Object object, int id) {
                        handleSubmitResponse((ProtocolResultMsg) object, id);
                    }

                    @Override
                    public void onError(Call arg0, Exception error, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, error.getMessage(), ComplaintsActivity.this);
                    }

                    public void handleSubmitResponse(ProtocolResultMsg object, int id) {
                        dismissLoading();
                        if (object != null) {
                            // The server message is toasted whatever the result, but the screen
                            // closes only on code "0".
                            ToastUtil.showToast(ComplaintsActivity.this, object.getMsg());
                            if (object.getCode().equals("0")) {
                                exit();
                            }
                        }
                    }
                });
    }

    /**
     * Updates the length counter and removes a character when the content goes past 200.
     */
    TextWatcher textWatcher = new TextWatcher() {
        private CharSequence temp;
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            // temp keeps the CharSequence passed in before the change, which afterTextChanged
            // measures.
            temp = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            int s_length = s.length();
            if (s_length < 0) {
                inputCountView.setText("0/200");
            } else {
                // A 35-character text shows "35/200"; past 200 the counter shows "0".
                inputCountView.setText(s.length() <= 200 ? s_length + "/200" : "0");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            /** 得到光标开始和结束 的位置 ,超过最大数后记录刚超出的数字索引进行控制 */
            contentEdited = true;
            selectionStart = contentEdit.getSelectionStart();
            selectionEnd = contentEdit.getSelectionEnd();
            // When temp is longer than 200, the character before the cursor is removed and the
            // text is set again; setText makes this watcher run once more on the shortened text.
            if (temp.length() > 200) {
                s.delete(selectionStart - 1, selectionEnd);
                // The cursor position is saved first because setText resets the selection.
                int tempSelection = selectionStart;
                contentEdit.setText(s);
                contentEdit.setSelection(tempSelection);
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
        // The add tile sits right after the last photo, at the index equal to the photo count;
        // with one photo a tap at position 1 opens the dialog allowing 4 - 1 = 3 more, while taps
        // on photos do nothing here.
        if (arg2 == getPictureCount()) {
            photoDialog = new PhotoChooseDialog(this, getTakePhoto(), maxPictures - pictures.size());
            photoDialog.show();
        }
    }

    private int getPictureCount() {
        // Treats a null list as empty.
        return pictures == null ? 0 : pictures.size();
    }

    @Override
    public void click(View v) {
        // The tag is unboxed to int, so remove(int) deletes by index rather than searching for an
        // equal Integer object.
        int tag = (Integer) v.getTag();
        pictures.remove(tag);
        pictureAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are passed on to TakePhoto.
        if (resultCode == RESULT_OK) {
            getTakePhoto().onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        /**
         * 关闭键盘
         */
        try {
            // getCurrentFocus can return null when nothing has focus; the resulting exception is
            // caught so pausing continues.
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A "Login" flag equal to "1" is removed from LoginPrefs each time the screen resumes.
        if (LoginPrefs.getString(this, "Login", "").equals("1")) {
            LoginPrefs.remove(this, "Login");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores TakePhoto state and the four incoming values that onCreate reads back when the
        // activity is recreated.
        getTakePhoto().onSaveInstanceState(outState);
        outState.putString("order_id", orderId);
        outState.putString("activity_id", activityId);
        outState.putString("bussiness_id", bussinessId);
        outState.putString("complain", complainType);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests tagged with this activity so their callbacks do not run against
        // destroyed views.
        OkHttpUtils.getInstance().cancelTag(this);
    }

    /**
     * 获取TakePhoto实例
     */
    public TakePhoto getTakePhoto() {
        // Created lazily and reused, so onCreate, the dialog and the result callbacks all share
        // one instance.
        if (takePhoto == null) {
            // The invocation handler wraps TakePhotoImpl so its calls pass through invoke() for a
            // permission check first.
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        // WAIT means a runtime permission request is pending; the call is stored so it can be
        // resumed once the user answers.
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the stored call and the outcome back to PermissionManager, which either continues
        // the photo action or reports the denial.
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
    }

    @Override
    public void takeSuccess(TResult result) {
        // Keys are the compressed file paths, so a path returned twice is uploaded only once.
        Map<String, File> files = new HashMap<>();
        for (int i = 0; i < result.getImages().size(); i++) {
            files.put(result.getImages().get(i).getCompressPath(), new File(result.getImages().get(i).getCompressPath()));
        }
        // Upload type "2" is sent with every photo batch; the loading indicator is shown right
        // after the request starts and hidden in its callback.
        uploadImages(files, "2");
        showLoading();
    }

    @Override
    public void takeFail(TResult result, String msg) {

    }

    @Override
    public void takeCancel() {

    }

    /**
     * Keeps complaintType and joinId in step with the checked button, using the same code-to-id
     * mapping as onCreate.
     */
    RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.order_question:
                    // Checking a button that is already checked does not fire this listener again.
                    orderQuestionButton.setChecked(true);
                    complaintType = "3";
                    joinId = orderId;
                    break;
                case R.id.active_question:
                    activeQuestionButton.setChecked(true);
                    complaintType = "2";
                    joinId = activityId;
                    break;
                case R.id.business_question:
                    businessQuestionButton.setChecked(true);
                    complaintType = "1";
                    joinId = bussinessId;
                    break;
                case R.id.other_question:
                    otherQuestionButton.setChecked(true);
                    complaintType = "4";
                    joinId = "";
                    break;
            }
        }
    };
}
