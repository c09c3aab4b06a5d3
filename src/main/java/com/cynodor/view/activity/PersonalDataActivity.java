/*
 * Shows the user's profile (avatar, nickname, name, sex, birthday and area) from the
 * ProtocolMine.User passed in the intent, and lets each field be edited on its own. Every edit
 * path ends in saveUserInfo: the editor action on the nickname or name box, the sex popup through
 * the Handler, the date picker, the address chooser result and a successful avatar upload.
 * saveUserInfo posts all ten fields, with empty strings for the ones not being changed. On code
 * "0" its callback updates only the labels whose value was sent, and reads the area from the
 * province, city and district fields kept from the address result. Photo taking goes through a
 * lazily built TakePhoto proxy, which needs onCreate, onSaveInstanceState, onActivityResult and
 * the permission callbacks forwarded to it; takeSuccess uploads the compressed image and then
 * saves the returned URL as profile_img.
 */
package com.cynodor.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.cynodor.bean.ProtocolImage;
import com.cynodor.bean.ProtocolMine;
import com.cynodor.bean.ProtocolUpdate_info;
import com.cynodor.app.AppInitializer;
import com.cynodor.account.UserDao;
import com.cynodor.dialog.PhotoChooseDialog2;
import com.cynodor.dialog.SexPopup;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.network.StringUtils;
import com.cynodor.picker.view.DatePicker;
import com.cynodor.tools.DateUtil;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.CircleImageView;
import com.cynodor.view.widget.ClickDebounceListener;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * 个人资料界面
 */
public class PersonalDataActivity extends BaseActivity implements TakePhoto.TakeResultListener, InvokeListener
{
    private ImageView backView;
    private TextView titleView;
    private RelativeLayout headLayout;
    private CircleImageView headImage;
    private RelativeLayout nicknameLayout;
    private EditText nicknameEdit;
    private RelativeLayout nameLayout;
    private EditText nameEdit;
    private RelativeLayout sexLayout;
    private TextView sexText;
    private RelativeLayout birthLayout;
    private TextView birthText;
    private RelativeLayout areaLayout;
    private TextView areaText;
    private InputMethodManager inputMethodManager;
    private DDApplication app;
    /**
     * Profile read from the "user" extra; only fillUserInfo reads it, so saves update the labels
     * directly and never this object.
     */
    private ProtocolMine.User user;
    private List<String> dataList = new ArrayList<String>();
    /**
     * Area names from the ChooseAddress result, kept for display. They stay set after that save,
     * so any later successful save of another field rewrites the area label with the same three
     * names.
     */
    private String province, city, district;
    /**
     * Sex code set by the handler from the popup's message and sent by its save; the success
     * callback maps "0" to 男 and anything else to 女.
     */
    private String sex;
    private TakePhoto takePhoto;
    /**
     * Holds a TakePhoto call only while its permission check is WAIT, so
     * onRequestPermissionsResult can hand it back to PermissionManager once the user answers.
     */
    private InvokeParam invokeParam;
    private DatePicker datePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // TakePhoto gets the saved state before the layout and views are set up. If the intent
            // has no extras, getExtras() returns null and the catch below swallows the
            // NullPointerException, so the steps after it are skipped.
            getTakePhoto().onCreate(savedInstanceState);
            setContentView(R.layout.activity_personal_data);
            user = (ProtocolMine.User) getIntent().getExtras().getSerializable("user");
            app = (DDApplication) getApplication();
            inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Views must be looked up before initListeners attaches listeners to them and before
            // fillUserInfo writes into them.
            initViews();
            initListeners();
            fillUserInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the back button and the head, sex, birth and area rows use the shared click listener.
     * The nickname and name boxes are edited in place and are saved through their editor-action
     * listeners, which initViews sets up.
     */
    private void initListeners()
    {
        titleView.setText(R.string.personal_data);
        backView.setOnClickListener(clickListener);
        headLayout.setOnClickListener(clickListener);
        sexLayout.setOnClickListener(clickListener);
        birthLayout.setOnClickListener(clickListener);
        areaLayout.setOnClickListener(clickListener);
    }

    private void initViews()
    {
        backView = (ImageView) findViewById(R.id.back);
        titleView = (TextView) findViewById(R.id.title_center);
        headLayout = (RelativeLayout) findViewById(R.id.me_head_relativelayout);
        headImage = (CircleImageView) findViewById(R.id.me_picture);
        nicknameLayout = (RelativeLayout) findViewById(R.id.me_nickname_relativelayout);
        nicknameEdit = (EditText) findViewById(R.id.me_nickname_text);
        nameLayout = (RelativeLayout) findViewById(R.id.me_name_relativelayout);
        nameEdit = (EditText) findViewById(R.id.me_name_text);
        sexLayout = (RelativeLayout) findViewById(R.id.me_sex_relativelayout);
        sexText = (TextView) findViewById(R.id.me_sex_text);
        birthLayout = (RelativeLayout) findViewById(R.id.me_birth_relativelayout);
        birthText = (TextView) findViewById(R.id.me_birth_text);
        areaLayout = (RelativeLayout) findViewById(R.id.me_area_relativelayout);
        areaText = (TextView) findViewById(R.id.me_area_text);
        // Runs on any editor action, because actionId is never checked, and returns true to
        // consume it. Example: "A" fails the two-character minimum and only shows a toast, while
        // "Ann" shows the loader and sends only nick_name, with every other field empty.
        nicknameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String nickname = StringUtils.normalize(nicknameEdit.getText().toString());
                if (StringUtil.isEmpty(nickname)) {
                    showToast(R.string.nickname_unnull);
                } else if (nickname.length() < 2) {
                    showToast(R.string.nickname_length);
                } else {
                    showLoading();
                    saveUserInfo(app.getToken(), "", nickname, "", "", "", "", "", "", "");
                }
                return true;
            }
        });
        // Same checks as the nickname box, but the text is sent as name. On success the callback
        // changes no label and stores nothing for name, because the EditText already shows the new
        // value.
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String name = StringUtils.normalize(nameEdit.getText().toString());
                if (StringUtil.isEmpty(name)) {
                    showToast(R.string.name_unnull);
                } else if (name.length() < 2) {
                    showToast(R.string.name_length);
                } else {
                    showLoading();
                    saveUserInfo(app.getToken(), "", "", name, "", "", "", "", "", "");
                }
                return true;
            }
        });
    }

    /**
     * Does nothing when user is null. getSex() must not be null: "0" shows 男 and any other value
     * shows 女. An empty location shows the unwrite placeholder instead.
     */
    private void fillUserInfo()
    {
        if (user != null) {
            Glide.with(PersonalDataActivity.this).load(user.getHead_little()).dontAnimate().placeholder(R.mipmap.head_icon).into(headImage);
            nicknameEdit.setText(StringUtils.normalize(user.getNick_name()));
            nameEdit.setText(user.getName());
            if (user.getSex().equals("0")) sexText.setText("男"); else sexText.setText("女");
            birthText.setText(user.getBirthday());
            if (StringUtil.isEmpty(user.getLocation())) {
                areaText.setText(R.string.unwrite);
            } else {
                areaText.setText(user.getLocation());
            }
        }
    }

    /**
     * One listener for every clickable row, routed by view id; the row views themselves carry no
     * state.
     */
    ClickDebounceListener clickListener = new ClickDebounceListener()
    {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.back: {
                    try {
                        // Hides the keyboard before leaving, so it does not stay open over the
                        // previous screen; any exception is printed and the exit is then skipped.
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        exit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // 头像
                case R.id.me_head_relativelayout: {
                    // The dialog gets this activity's single TakePhoto instance, so a captured or
                    // picked image comes back through takeSuccess.
                    PhotoChooseDialog2 photodialog = new PhotoChooseDialog2(PersonalDataActivity.this, getTakePhoto());
                    photodialog.show();
                    break;
                }
                // 性别
                case R.id.me_sex_relativelayout: {
                    // The popup gets the handler and the current label text; the handler turns the
                    // message it receives into a sex code and saves it.
                    SexPopup popub = new SexPopup(PersonalDataActivity.this, handler, sexText.getText().toString());
                    popub.showAtCenter(v);
                    break;
                }
                // 生日
                case R.id.me_birth_relativelayout:
                    showDatePicker();
                    break;

                // 地区
                case R.id.me_area_relativelayout:
                    // Request code 11 is what onActivityResult checks to read the chosen area
                    // names and codes.
                    showActivityForResult(PersonalDataActivity.this, ChooseAddress.class, 11);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Saves on every message it receives: what 1111 sets "0", 11112 sets "1", and any other value
     * keeps the previous sex, which is null until a choice has been made.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1111://男
                    sex = "0";
                    break;
                case 11112://女
                    sex = "1";
                    break;
                default:
                    break;
            }
            showLoading();
            saveUserInfo(app.getToken(), "", "", "", sex, "", "", "", "", "");
        }
    };

    /**
     * A new picker is built on each tap and opened at today's date, with no wrap-around scrolling.
     * A selection is formatted by DateUtil.formatDate and saved as birthday alone, and the success
     * callback then shows that same string in birthText.
     */
    public void showDatePicker()
    {
        datePicker = new DatePicker(this, DatePicker.DateType.YEAR_MONTH_DAY);
        datePicker.setTime(new Date());// 初始化当前日期
        datePicker.setCyclic(false);
        datePicker.setCancelable(true);
        datePicker.setOnDateSelectListener(new DatePicker.OnDateSelectListener()
        {
            @Override
            public void onDateSelect(Date date) {
                showLoading();
                saveUserInfo(app.getToken(), "", "", "", "", DateUtil.formatDate(date), "", "", "", "");
            }
        });
        datePicker.show();
    }

    /**
     * 保存修改的用户信息
     * @param token
     * @param profile_img
     * @param nick_name
     * @param name
     * @param sex
     * @param birthday
     */
    private void saveUserInfo(String token,
                              String profile_img,
                              String nick_name,
                              String name,
                              String sex,
                              String birthday,
                              String country_id,
                              String province_id,
                              String city_id,
                              String district_id)
    {
        // All ten keys are always sent, and callers pass "" for fields they are not changing.
        // Example: a birthday pick sends token, birthday and eight empty values, and the success
        // check below finds only birthday non-empty.
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("token", token);
        params.put("profile_img", profile_img);
        params.put("nick_name", nick_name);
        params.put("name", name);
        params.put("sex", sex);
        params.put("birthday", birthday);
        params.put("country_id", country_id);
        params.put("province_id", province_id);
        params.put("city_id", city_id);
        params.put("district_id", district_id);

        // RequestSigner.sign turns the map into the plain-text body. The tag lets onDestroy cancel
        // the request.
        OkHttpUtils
                .postString()
                .tag(this)
                .url("https://api.shop.example/v1/user/save/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback<ProtocolUpdate_info>(new GsonSerializer())
                {
                    // Dismisses the loader and toasts the server message for any parsed response.
                    // Only code "0" changes the screen, and each label is set only when the value
                    // captured from this call is non-empty. A new nickname is also stored on the
                    // application object and written through UserDao.
                    @Override
                    public void onResponse(ProtocolUpdate_info response, int id) {
                        dismissLoading();
                        if (response != null) {
                            ToastUtil.showToast(PersonalDataActivity.this, response.getMsg());
                            if (response.getCode().equals("0")) {
                                if (!StringUtil.isEmpty(birthday)) {
                                    birthText.setText(birthday);
                                }
                                if (!StringUtil.isEmpty(sex)) {
                                    if (sex.equals("0")) sexText.setText("男");
                                    else sexText.setText("女");
                                }
                                // The area comes from the fields, not the arguments, so all three
                                // names must be non-empty for the label to change.
                                if (!StringUtil.isEmpty(province) && !StringUtil.isEmpty(city) && !StringUtil.isEmpty(district)) {
                                    areaText.setText(province+" "+city+" "+district);
                                }
                                if (!StringUtil.isEmpty(nick_name)) {
                                    app.setNickName(nick_name);
                                    UserDao.updateUser(PersonalDataActivity.this, app);
                                }
                            }
                        }
                    }

                    // Dismisses the loader the caller showed and passes the id and message to
                    // NetworkErrorHandler.
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), PersonalDataActivity.this);
                    }
                });
    }

    /**
     * Multipart upload with the file under the form field "name"; takeSuccess passes type "0". On
     * code "0", getData() must hold at least one URL. Its first entry is saved as profile_img and
     * loaded into the head image at once, without waiting for that save. The save runs with no
     * loader, because this callback has already dismissed the one from takeSuccess.
     */
    private void uploadAvatar(File file, String type) {
        OkHttpUtils
                .post()
                .tag(this)
                .addParams("type", type)
                .addFile("name", file.getName(), file)
                .url("https://api.shop.example/v1/upload/image/")
                .build()
                .execute(new FastCallback<ProtocolImage>(new GsonSerializer()) {
                    @Override
                    public void onResponse(ProtocolImage response, int id) {
                        dismissLoading();
                        if (response != null && response.getCode().equals("0")) {
                            saveUserInfo(app.getToken(), response.getData().get(0), "", "", "", "", "", "", "", "");
                            Glide.with(PersonalDataActivity.this).load(response.getData().get(0)).dontAnimate().placeholder(R.mipmap.head_icon).into(headImage);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), PersonalDataActivity.this);
                    }
                });
    }

    /**
     * Only RESULT_OK results are handled here; other result codes go straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (resultCode) {
            case RESULT_OK: {
                // Request 11 is the area chooser. Its names are kept in the fields for display,
                // and its three codes go to province_id, city_id and district_id with country_id
                // left empty. The break skips the TakePhoto call below.
                if (requestCode == 11) {
                    province = data.getStringExtra("key_ont_name");
                    city = data.getStringExtra("key_two_name");
                    district = data.getStringExtra("key_three_name");

                    String key_one_code = data.getStringExtra("key_one_code");
                    String key_two_code = data.getStringExtra("key_two_code");
                    String key_three_code = data.getStringExtra("key_three_code");

                    saveUserInfo(app.getToken(), "", "", "", "", "", "", key_one_code, key_two_code, key_three_code);
                    break;
                }
                // Any other successful result is passed to TakePhoto to finish a capture or pick.
                getTakePhoto().onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets TakePhoto save its own state alongside the activity's.
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Built once, on first use. The TakePhotoImpl is bound through TakePhotoInvocationHandler with
     * this activity as its listener, so invoke below is consulted for permissions on its calls.
     */
    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this)
                    .bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    /**
     * Returns the permission state for the requested method. On WAIT the call is kept in
     * invokeParam to be resumed after the permission dialog.
     */
    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Converts the user's answer into a permission type, and handlePermissionsResult then acts
        // on the call kept in invokeParam.
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
    }

    /**
     * Records the original image path through AppInitializer and uploads the compressed copy. The
     * loader shown here is dismissed in uploadAvatar's callbacks.
     */
    @Override
    public void takeSuccess(TResult result) {
        File file = new File(result.getImage().getCompressPath());
        AppInitializer.saveImagePath(result.getImage().getOriginalPath(), this);
        showLoading();
        uploadAvatar(file, "0");
    }

    /**
     * Failures are ignored; no loader is shown before a take, so there is nothing to dismiss.
     */
    @Override
    public void takeFail(TResult result, String msg) {

    }

    /**
     * Cancelling a take likewise leaves the screen unchanged.
     */
    @Override
    public void takeCancel() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // getCurrentFocus() can be null; the resulting exception is caught and only printed.
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A "Login" flag of "1" is only removed here; this screen reloads nothing.
        if (LoginPrefs.getString(this, "Login", "").equals("1")) {
            LoginPrefs.remove(this, "Login");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels in-flight save and upload requests tagged with this activity.
        OkHttpUtils.getInstance().cancelTag(this);
    }
}
