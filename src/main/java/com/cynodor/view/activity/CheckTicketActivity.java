/*
 * Shows one experience ticket passed in through the launching intent and lets the user verify it
 * with the server. onCreate reads an id and a serialized ProtocolExperience from the extras, binds
 * the views, then fills them from that object. Tapping the check button shows a loading indicator
 * and posts the signed token and id to the verify endpoint. The callback dismisses the loading,
 * toasts the server message and closes the screen when the code is "0". The id sent for
 * verification comes from the "experience_id" extra, not from the displayed object.
 */
package com.cynodor.view.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.bean.ProtocolExperience;
import com.cynodor.bean.ProtocolResultMsg;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.network.GsonSerializer;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * 检票
 */

public class CheckTicketActivity extends BaseActivity {
    /**
     * Read from the "check_ticket" extra. It stays null when the intent has no extras or no such
     * key, and showExperience then catches the failure and leaves the views as laid out.
     */
    private ProtocolExperience experience;
    private TextView storeText,shopName,issueNumber,effectiveTime,price,experiencePerson,checkPerson,titleText,serviceDistance;
    private DDApplication app;
    private ImageView storeImage,backButton;

    /**
     * Sent as experience_id in the verify request. It is an empty string when the key is missing,
     * and null when the intent carries no extras at all.
     */
    private String experienceId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_ticket_layout);
        // The application object supplies the token, which is read when the button is tapped
        // rather than here.
        app = (DDApplication) getApplication();
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null){
            experienceId = bundle.getString("experience_id", "");
            experience = (ProtocolExperience) bundle.getSerializable("check_ticket");
        }
        // initViews must run first because showExperience writes into the view fields that
        // initViews assigns.
        initViews();
        showExperience(experience);
    }

    private void initViews(){
        titleText = (TextView)findViewById(R.id.title_center);
        storeText = (TextView)findViewById(R.id.store_text);
        storeImage = (ImageView)findViewById(R.id.store_image);
        backButton = (ImageView)findViewById(R.id.back);
        shopName = (TextView) findViewById(R.id.shop_name);
        price = (TextView) findViewById(R.id.price);
        serviceDistance = (TextView)findViewById(R.id.service_distance);
        issueNumber = (TextView)findViewById(R.id.issue_number);
        effectiveTime = (TextView)findViewById(R.id.effective_time);
        experiencePerson = (TextView)findViewById(R.id.experience_person);
        checkPerson = (TextView)findViewById(R.id.check_person);
        Button check_ticket = (Button) findViewById(R.id.check_ticket);
        titleText.setText(R.string.check_ticket);
        check_ticket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loading shown here is dismissed in both the response and the error callback
                // of verifyExperience.
                showLoading();
                verifyExperience(app.getToken(),experienceId);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exit();
            }
        });

    }

    /**
     * 检票
     * @param token 用户token
     * @param experience_id 众测副本id
     */
    private void verifyExperience(String token, final String experience_id){
        Map<String,Object> params = new HashMap<>();
        params.put("token",token);
        params.put("experience_id",experience_id);
        // RequestSigner.sign turns the parameter map into the string that is posted as the
        // text/plain body.
        String json = RequestSigner.sign(this, params);
        // The request is tagged with this activity so that it can be cancelled by tag.
        OkHttpUtils.postString().tag(this)
                .url("https://api.sample-shop.example/v1/experience/verify/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(json)
                .build()
                .execute(new FastCallback<ProtocolResultMsg>(new GsonSerializer()) {
                    @Override
                    public void onResponse(ProtocolResultMsg response, int id) {
                        handleResult(response,id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id,e.getMessage(),CheckTicketActivity.this);
                    }

                    // A null result only dismisses the loading. Otherwise the server message is
                    // toasted, and only code "0" also closes the screen, so any other code leaves
                    // the ticket open for another try.
                    protected void handleResult(ProtocolResultMsg result, int id){
                        dismissLoading();
                        if (result != null) {
                            ToastUtil.showToast(CheckTicketActivity.this, result.getMsg());
                            if (result.getCode().equals("0")){
                                exit();
                            }
                        }
                    }
                });
    }

    /**
     * 显示副本详解
     */
    private void showExperience(ProtocolExperience result) {
        // Any exception, such as a null experience or a missing nested section, is printed and
        // swallowed. Views set before the failure keep their new text, and later ones keep their
        // layout text.
        try{
            ProtocolExperience.Data.Shop_info shopInfo = result.getData().getShop_info();
            ProtocolExperience.Data.Win_user winUser = result.getData().getWin_user();
            ProtocolExperience.Data.Verify_user verifyUser = result.getData().getVerify_user();
            ProtocolExperience.Data.Activity activity = result.getData().getActivity();
            storeText.setText(shopInfo.getShop_name());
            Glide.with(this).load(activity.getImg_little())
                    .placeholder(R.mipmap.default_try)
                    .dontAnimate()
                    .into(storeImage);
            shopName.setText(activity.getName());
            price.setText(activity.getPrice());
            // Strikes through the price. Anti-aliasing is included in the new flags because
            // setFlags replaces the whole flag set.
            price.getPaint().setAntiAlias(true);
            price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG
                    | Paint.ANTI_ALIAS_FLAG);

            issueNumber.setText(activity.getPeriod_number());
            // Validity is shown as start and end joined by a hyphen, so start "A" and end "B"
            // display as "A-B".
            effectiveTime.setText(activity.getValid_starttime()+"-"+activity.getValid_endtime());
            experiencePerson.setText(winUser.getNick_name());
            checkPerson.setText(verifyUser.getNick_name());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
