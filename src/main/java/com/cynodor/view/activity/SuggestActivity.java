/*
 * Feedback form with a text field capped at 200 characters and a live counter, an optional phone
 * number and up to four images. The images are chosen through the TakePhoto library. Each
 * successful pick uploads the compressed files at once with type "4", and the server paths that
 * come back are added to imagePaths, which the grid adapter displays. Submitting requires
 * isAutoLogin and non-empty text, joins imagePaths with commas and posts a signed request; a
 * response code "0" closes the screen. TakePhoto is created lazily by getTakePhoto and is fed this
 * activity's onCreate, saved-state, activity-result and permission callbacks.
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
import com.cynodor.request.RequestSigner;
import com.cynodor.callback.ClickListener;
import com.cynodor.dialog.PhotoChooseDialog;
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
 * 意见反馈
 */
public class SuggestActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,TakePhoto.TakeResultListener, InvokeListener,ClickListener{
    private EditText contentInput;
    private EditText phoneInput;
    private TextView countText;
    private ImageView backButton;
    private Button submitButton;
    private RelativeLayout autographInput;
    private TextView titleText;
    private MyGridView gridView;
    private PublishPhotoAdapter imageAdapter;

    /**
     * Holds paths returned by the upload endpoint, not local files. The grid adapter shares this
     * list, and submit joins it into the "img" parameter.
     */
    private List<String> imagePaths = new ArrayList<String>();
    /**
     * The limit given to the grid adapter. The photo dialog is allowed maxImages minus the current
     * count, for example 4 − 1 = 3.
     */
    private int maxImages = 4;

    private InputMethodManager inputManager;
    private DDApplication app;

    protected boolean textEdited;
    private TakePhoto takePhoto;
    private PhotoChooseDialog photoDialog;
    //权限处理
    private InvokeParam invokeParam;

    /**
     * 编辑框字数统计
     */
    TextWatcher textWatcher = new TextWatcher() {
        // Text seen before the change; afterTextChanged compares its length with MAX_COUNT.
        private CharSequence temp;//监听前的文本
        private int selectionStart;
        private int selectionEnd;
        private int MAX_COUNT = 200;

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            temp = s;
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            int number =s.length();
              if (number<0) {
                  countText.setText("0/" + MAX_COUNT);
              }else{
            // The counter shows the current length against the cap, for example "37/200" for 37
            // characters.
            countText.setText(s.length()>200?  "0" :number+ "/" + MAX_COUNT);
              }
            
        }

        public void afterTextChanged(Editable s) {
            textEdited = true;
            selectionStart = contentInput.getSelectionStart();
            selectionEnd = contentInput.getSelectionEnd();
            // Past the limit, the character just before the cursor is deleted and the text and
            // cursor position are set again. For example, a 201st character typed at the end
            // (cursor 201) removes range 200–201.
            if (temp.length() > MAX_COUNT) {
                s.delete(selectionStart - 1, selectionEnd);
                int tempSelection = selectionStart;
                contentInput.setText(s);
                contentInput.setSelection(tempSelection);
            }
        }
    };

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TakePhoto must get onCreate with the saved state before it is used, so it is called
        // before the layout is set.
        getTakePhoto().onCreate(savedInstanceState);
        setContentView(R.layout.suggest);    
        app = (DDApplication)getApplication();
        inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        /**
         * 防止键盘挡住输入框
         */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        WindowManager wm = getWindowManager();
        wm.getDefaultDisplay();
        initViews();
        initListeners();
    }
    private void  initViews(){
        gridView = (MyGridView) findViewById(R.id.gridview);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        contentInput = (EditText) findViewById(R.id.input_et);
        phoneInput = (EditText) findViewById(R.id.suggest_phone);
        countText = (TextView) findViewById(R.id.input_count);
        backButton = (ImageView) findViewById(R.id.back);
        submitButton = (Button) findViewById(R.id.submit);
        titleText =(TextView) findViewById(R.id.title_center);
        titleText.setText(R.string.suggest_feelback);
        autographInput = (RelativeLayout) findViewById(R.id.autograph_input);
        contentInput.addTextChangedListener(textWatcher);
        // Sets the starting value of the counter that the text watcher updates afterwards.
        countText.setText("0/200");
    }
    private void initListeners() {
        submitButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        autographInput.setOnClickListener(this);
        // The adapter gets the shared imagePaths list, this activity as ClickListener (its click
        // removes an image) and the limit.
        imageAdapter = new PublishPhotoAdapter(this,imagePaths,SuggestActivity.this,maxImages);
        gridView.setOnItemClickListener(SuggestActivity.this);
        gridView.setAdapter( imageAdapter);     
       imageAdapter.notifyDataSetChanged();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.autograph_input:

                // Tapping anywhere in the input area focuses the text field and forces the
                // keyboard open.
                contentInput.requestFocus();
                inputManager.showSoftInput(contentInput, InputMethodManager.SHOW_FORCED);
                break;
            case R.id.submit:
                // A user who isn't logged in is sent to LoginActivity. onResume clears the "Login"
                // flag that a completed login leaves.
                if(isAutoLogin()){
                    //与服务器交互
                    inputManager.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
                    String input_et_text = contentInput.getText().toString();
                    String input_phone_text = phoneInput.getText().toString();
                    String ss =imagePaths.toString();
                    // List.toString gives "[a, b]". Cutting off the brackets and removing spaces
                    // yields "a,b", and an empty list yields "".
                    String pictures_path =ss.substring(1,ss.length()-1).replace(" ", "");
                    // The empty check runs only for logged-in users; an empty question shows a
                    // toast and sends nothing.
                    if (StringUtil.isEmpty(input_et_text)) {
                        // 提示不能为空
                        ToastUtil.showToastById(this,R.string.question_unnull);
                        return;
                    }
                    // The loading indicator is dismissed in both callbacks of submitFeedback.
                    showLoading();
                    submitFeedback(app.getToken(),input_et_text,pictures_path,input_phone_text);

                }else{
                    showActivity(this, LoginActivity.class);
                    overridePendingTransition(R.anim.in_to_top, R.anim.to_static);
                } 

                break;
            case R.id.back:
                inputManager.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
                exit();
                break;
            default:
                break;
        }
    }

    /*
     * 上传图片接口
     */
    private void uploadImages(Map<String, File> files,String type) {
        // Multipart upload: each file is sent under its map key, and the type value tells the
        // server what kind of image this is.
        OkHttpUtils
                .post()
                .tag(this)
                .addParams("type", type)
                .files("name", files)
                .url("https://api.app.example/v1/upload/image/")
                .build()
                .execute(new FastCallback(new GsonSerializer() )  {
                    @Override
                    public void onResponse(Object object, int id) {
                        handleResponse((ProtocolImage)object, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id,e.getMessage(),SuggestActivity.this);
                    }

                    public void handleResponse(ProtocolImage response, int id) {
                        dismissLoading();
                        // Only code "0" adds the returned server paths. Failures just remove the
                        // loading indicator.
                        if(response!=null&&response.getCode().equals("0")){
                            imagePaths.addAll(response.getData());
                            imageAdapter.notifyDataSetChanged();  
                        }
                    }
                });
    }
    /**
     * 意见反馈
     */
    private void submitFeedback(final String token,final String content,final String img,final String phone) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("content", content);
        params.put("img", img);
        params.put("phone", phone);
       String path = "https://api.app.example/v1/user/feedback/";
       OkHttpUtils
               .postString()
               .tag(this)
               .url(path)
               .mediaType(MediaType.parse("text/plain; charset=utf-8"))
               .content(RequestSigner.sign(this, params))
               .build()
               .execute(new FastCallback(new GsonSerializer() )  {
                   @Override
                   public void onResponse(Object object, int id) {
                       handleResponse((ProtocolResultMsg)object, id);
                   }

                   @Override
                   public void onError(Call call, Exception e, int id) {
                       dismissLoading();
                       NetworkErrorHandler.showNetworkError(id,e.getMessage(),SuggestActivity.this);
                   }

                   public void handleResponse(ProtocolResultMsg response, int id) {
                       dismissLoading();
                       // The server message is shown for any code; only "0" closes the form. A
                       // null response just dismisses the loading indicator.
                       if(response!=null){
                           ToastUtil.showToast(SuggestActivity.this, response.getMsg());
                           if (response.getCode().equals("0")) {
                               exit();
                           }
                       } 
                   }
               });
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        inputManager.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
        // The add cell sits after the last image, so its position equals the image count. For
        // example, with 2 images, tapping cell 2 opens the picker allowing 2 more.
        if (position == getImageCount()) {
            photoDialog = new PhotoChooseDialog(SuggestActivity.this,getTakePhoto(), (maxImages - imagePaths.size()));
            photoDialog.show();
        }
    } 
    private int getImageCount() {
        return imagePaths == null ? 0 : imagePaths.size();
    }
    /**
     * 接口点击
     */
    @Override
    public void click(View v) {
        // The view's tag holds the index of the image to drop; remove(int) removes by position,
        // not by value.
        int position = (Integer) v.getTag();
        imagePaths.remove(position);
        imageAdapter.notifyDataSetChanged();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are forwarded to TakePhoto.
        if (resultCode == RESULT_OK) {
            getTakePhoto().onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // getCurrentFocus can return null, and the resulting exception is caught and logged.
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
  
    @Override
    protected void onResume() {
        super.onResume();
        if (LoginPrefs.getString(SuggestActivity.this, "Login", "").equals("1")) {
            // 清空保存的登录状态
            LoginPrefs.remove(SuggestActivity.this, "Login");
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // TakePhoto stores its own state so a pick in progress survives recreation.
        getTakePhoto().onSaveInstanceState(outState);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        OkHttpUtils.getInstance().cancelTag(this);  
    }

    /**
     * 获取拍照库实例
     */
    public TakePhoto getTakePhoto(){
        // TakePhotoImpl is wrapped by TakePhotoInvocationHandler so TakePhoto calls pass through
        // invoke for permission checks; the same instance is reused afterwards.
        if (takePhoto==null){
            takePhoto= (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }
    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        // On WAIT the call's parameters are kept for onRequestPermissionsResult.
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return  type;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Uses the parameters stored in invoke to continue or abandon the pending call.
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
    }

    @Override
    public void takeSuccess(TResult result) {
        // Keyed by compressed path, so two results with the same path become one upload.
        Map<String, File> files=new HashMap<String, File>();
        for (int i = 0; i < result.getImages().size(); i++) {
            files.put(result.getImages().get(i).getCompressPath(), new File(result.getImages().get(i).getCompressPath()));
        }
        // Upload type "4"; the loading indicator stays until uploadImages' callback dismisses it.
        uploadImages(files,"4");
        showLoading();
    }
    @Override
    public void takeFail(TResult result, String msg) {

    }
    @Override
    public void takeCancel() {

    }
}
