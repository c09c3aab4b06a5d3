/*
 * Lets the user create a new delivery address or edit an existing one, and saves it to the server.
 * onCreate reads the launch extras: the edit mode, the return style and, for edits, the stored
 * fields. initViews then prefills the form. A region picker started for a result supplies the
 * province, city and district ids. The save button validates the form and posts signed parameters;
 * on a success code the screen closes, returning either the saved address or an empty result.
 */
package com.cynodor.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.bean.ProtocolNewAddress;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.ClickDebounceListener;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * @类描述：新建地址页面
 */
public class NewAddressActivity extends BaseActivity{

    private EditText nameEdit ,phoneEdit , regionEdit , detailEdit;
    private RelativeLayout regionLayout,detailLayout;
    private CheckBox defaultCheckBox;
    private InputMethodManager inputManager;
    private ImageView backButton;
    private TextView saveButton , titleView;
    /**
     * editMode "0" means editing an existing address; the checkbox sets isDefault to "1" or "0",
     * it is sent unchanged in the request, and it starts as "0".
     */
    private String
            editMode,oldName,oldPhone,oldLocation,oldDetail,isDefault = "0",name,telephone,detailAddress,regionText;

    /**
     * The ids come from the extras when editing and are replaced by the region picker's result;
     * detailOrInfo "1" makes the screen return the address data to the caller.
     */
    private String provinceId, cityId, districtId, addressId, detailOrInfo;
    private DDApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_address);
        try{
            app = (DDApplication) getApplication();
            inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            Bundle bundle = this.getIntent().getExtras();
            if( bundle != null ) {
                editMode = bundle.getString("edit_or_new", "");
                detailOrInfo = bundle.getString("detail_or_info", "");
                // Only edit mode "0" reads the stored address; missing keys fall back to empty
                // strings, so a missing is_default leaves the checkbox unchecked.
                if (editMode.equals("0")) {
                    addressId = bundle.getString("id","");
                    oldName = bundle.getString("name","");
                    oldPhone = bundle.getString("mobile","");
                    oldLocation = bundle.getString("location","");
                    provinceId = bundle.getString("province_id","");
                    cityId= bundle.getString("city_id","");
                    districtId= bundle.getString("district_id","");
                    oldDetail= bundle.getString("address","");
                    isDefault= bundle.getString("is_default","");
                }
            }
            initViews();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void initViews() {
        nameEdit = (EditText) findViewById(R.id.address_person);
        phoneEdit = (EditText) findViewById(R.id.address_phone);
        regionEdit = (EditText) findViewById(R.id.place);
        regionLayout = (RelativeLayout) findViewById(R.id.place_layout);
        detailLayout = (RelativeLayout) findViewById(R.id.detail_address_layout);
        detailEdit = (EditText) findViewById(R.id.detail_address);
        defaultCheckBox = (CheckBox) findViewById(R.id.check_select);
        backButton = (ImageView) findViewById(R.id.back);
        saveButton = (TextView)findViewById(R.id.title_right);
        titleView = (TextView)findViewById(R.id.title_center);

        saveButton.setText(R.string.save);
        // Any non-empty mode other than "0" shows the add-address title; an empty mode leaves the
        // title untouched, and saving then sends nothing.
        if(!StringUtil.isEmpty(editMode)) {
           if(editMode.equals("0")){
               titleView.setText(R.string.modify_address);
               nameEdit.setText(oldName);
               phoneEdit.setText(oldPhone);
               regionEdit.setText(oldLocation);
               detailEdit.setText(oldDetail);
               if(isDefault.equals("1")){
                   defaultCheckBox.setChecked(true);
               }else{
                   defaultCheckBox.setChecked(false);
               }
           }else{
               titleView.setText(R.string.add_address);
           }
        }

        // Keeps isDefault in step with the checkbox; the prefill's setChecked runs before this
        // listener is attached, so the listener tracks only the user's changes.
        defaultCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isDefault = "1";
                } else {
                    isDefault = "0";
                }
            }
        });

        backButton.setOnClickListener(clickListener);
        regionEdit.setOnClickListener(clickListener);
        regionLayout.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        detailLayout.setOnClickListener(clickListener);

    }

    // 设置监听器
    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                // 返回
                case R.id.back:
                    // Hides the keyboard using the focused view's window token before leaving.
                    inputManager.hideSoftInputFromWindow(NewAddressActivity.this.getCurrentFocus().getWindowToken(),0);
                    exit();
                    break;
                case R.id.title_right:
                    // The values are copied into fields because returnAddressResult reads name,
                    // telephone, regionText and detailAddress after the request completes.
                    name = nameEdit.getText().toString();
                    telephone = phoneEdit.getText().toString();
                    detailAddress = detailEdit.getText().toString();
                    regionText = regionEdit.getText().toString();
                    // Checks run in order and stop at the first failure with its toast: name of 2
                    // to 8 characters inclusive ("A" fails, "Al" passes), phone of exactly 11
                    // characters, then region and detail non-empty.
                    if(StringUtil.isEmpty(name)){
                        showToast(R.string.The_goodsname_unnull);
                        return;
                    } else if(name.length() < 2 || name.length() > 8){
                        showToast(R.string.The_goodsname_length);
                        return;
                    }
                    if(StringUtil.isEmpty(telephone)){
                        showToast(R.string.phone_unnulls);
                        return;
                    } else {
                        // Only the length is checked, so any 11 characters pass.
                        if(telephone.length() != 11){
                            showToast(R.string.phone_length);
                            return;
                        }
                    }
                    if(StringUtil.isEmpty(regionText)){
                        showToast(R.string.place);
                        return;
                    }
                    if(StringUtil.isEmpty(detailAddress)){
                        showToast(R.string.The_goodsaddress);
                        return;
                    }
                    // An edit sends its existing addressId and a new address sends an empty id; if
                    // editMode is empty, no request is made.
                    if (!StringUtil.isEmpty(editMode)) {
                        if (editMode.equals("0")) {
                            saveAddress(app.getToken(),addressId,name,telephone,provinceId,cityId,districtId,detailAddress,isDefault);
                        } else {
                            saveAddress(app.getToken(),"",name,telephone,provinceId,cityId,districtId,detailAddress,isDefault);
                        }
                    }
                    break;
                case R.id.place_layout:
                    // Both the region row and the region field open the picker with request code
                    // 11, and its answer arrives in onActivityResult.
                    showActivityForResult(NewAddressActivity.this,ChooseAddress.class,11);
                    break;
                case R.id.place:
                    showActivityForResult(NewAddressActivity.this,ChooseAddress.class,11);
                    break;
                case R.id.detail_address_layout:
                    // Tapping anywhere on the detail row focuses the detail field and forces the
                    // keyboard up.
                    detailEdit.requestFocus();
                    inputManager.showSoftInput(detailEdit,InputMethodManager.SHOW_FORCED);
                    break;
                default:
                    break;
            }
        }
    };

    private void saveAddress(String token, String address_id, String name, String telephone, String province_id, String city_id, String district_id, String address, String is_default) {
        // The parameters are passed through RequestSigner.sign and sent as a plain-text body;
        // tag(this) ties the call to this activity.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("address_id", address_id);
        params.put("name", name);
        params.put("telephone", telephone);
        params.put("province_id", province_id);
        params.put("city_id", city_id);
        params.put("district_id", district_id);
        params.put("address", address);
        params.put("is_default", is_default);

        OkHttpUtils
                .postString()
                .tag(this)
                .url("https://api.shop.example/v1/user/address/save/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this,params))
                .build()
                .execute(new FastCallback<ProtocolNewAddress>(new GsonSerializer()){

                    @Override
                    public void onResponse(ProtocolNewAddress o, int id) {
                        handleResponse(o,id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), NewAddressActivity.this);
                        NewAddressActivity.this.dismissLoading();
                    }

                    public void handleResponse(ProtocolNewAddress response, int id) {
                        NewAddressActivity.this.dismissLoading();
                        // The server's message is shown for every non-null response; only code "0"
                        // stores the returned id and closes the screen, and otherwise the form
                        // stays open.
                        if (response != null) {
                            ToastUtil.showToast(NewAddressActivity.this, response.getMsg());
                            if (response.getCode().equals("0")) {
                                addressId = response.getData().getId();
                                // detailOrInfo "1" returns the saved address to the caller; any
                                // other value returns RESULT_OK with no extras.
                                if(detailOrInfo.equals("1")){
                                    returnAddressResult();
                                }else{
                                    finishWithResult();
                                }
                            }
                        }
                    }
                });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK answer is taken as a region choice, whatever the request code.
        switch (resultCode) {
            case RESULT_OK:
                try {
                    String key_one_name = data.getStringExtra("key_ont_name");
                    String key_two_name = data.getStringExtra("key_two_name");
                    String key_three_name = data.getStringExtra("key_three_name");
                    provinceId = data.getStringExtra("key_one_code");
                    cityId = data.getStringExtra("key_two_code");
                    districtId = data.getStringExtra("key_three_code");
                    // Joins the three names with single spaces plus a trailing space, e.g. names
                    // A, B and C give "A B C "; if no intent came back, the reads throw and the
                    // error is printed.
                    regionEdit.setText(key_one_name+" "+key_two_name+" "+ key_three_name+" ");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        exit();
    }
    @Override
    protected void onPause() {
        super.onPause();
        try{
            // Hides any open keyboard when the screen leaves the foreground, using the decor
            // view's window token.
            inputManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(),0);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void returnAddressResult() {
        Intent intent = new Intent();
        intent.putExtra("address_id", addressId);
        intent.putExtra("name", name);
        intent.putExtra("telephone", telephone);
        // The address is the region text followed directly by the detail, e.g. "A B C " plus "No.
        // 5" gives "A B C No. 5"; the picker's trailing space keeps them apart.
        intent.putExtra("address", regionText+detailAddress);
        setResult(RESULT_OK, intent);
        exit();

    }
}
