/*
 * Shows the experience voucher for one order: the order id arrives in the launch intent's extras,
 * a signed POST fetches the voucher, and a successful reply fills the image, validity end date,
 * code, shop and activity views. The reply also sets shopId and activityId, which the shop row and
 * goods row later pass on to StoreActivity and DetailsFragmentActivity. Both the title-bar back
 * button and the hardware back key end the screen through finishWithResult, which reports
 * RESULT_OK to the caller with an intent that carries no extras.
 */
package com.cynodor.view.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.bean.ProtocolOrderExpericence;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class Experience_CredentialsActivity extends BaseActivity implements View.OnClickListener {

    private ImageView experienceImage;
    private TextView experienceDate;
    private TextView experienceNum;
    private RelativeLayout shopRl;
    private ImageView storeImage;
    private TextView storeText;
    private TextView shopName;
    private TextView price;
    private TextView serviceDistance;
    private LinearLayout goodsLl;
    /**
     * Holds the launch extras at first; onClick later replaces it with a fresh bundle for each
     * screen it opens.
     */
    private Bundle extras;
    /**
     * Set only by showExperience from the server reply, so until a voucher is shown the shop and
     * goods rows forward the null these fields start with.
     */
    private String shopId;
    private String activityId;
    private String orderId;
    private DDApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.experience_credentials);
        initViews();

        extras = getIntent().getExtras();

        // When the intent has extras but no "order_id", the id becomes an empty string; without
        // any extras it stays null.
        if (extras != null) {
            orderId = extras.getString("order_id", "");

        }
        app = (DDApplication) getApplication();
        // The request goes out on every creation, using the session token kept by the application
        // object.
        loadExperience(app.getToken(), orderId);

    }

    public void initViews() {

        ImageView back = (ImageView) findViewById(R.id.back);
        experienceImage = (ImageView) findViewById(R.id.experience_image);
        TextView titleCenter = (TextView) findViewById(R.id.title_center);
        experienceDate = (TextView) findViewById(R.id.experience_date);
        experienceNum = (TextView) findViewById(R.id.experience_num);
        shopRl = (RelativeLayout) findViewById(R.id.shop_rl);
        storeImage = (ImageView) findViewById(R.id.store_image);
        storeText = (TextView) findViewById(R.id.store_text);
        shopName = (TextView) findViewById(R.id.shop_name);
        price = (TextView) findViewById(R.id.price);
        serviceDistance = (TextView) findViewById(R.id.service_distance);
        goodsLl = (LinearLayout) findViewById(R.id.goods_ll);

        titleCenter.setText(R.string.experience_credentials);

        back.setOnClickListener(this);
        shopRl.setOnClickListener(this);
        goodsLl.setOnClickListener(this);


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // The shop row opens the store page for the shop named in the last loaded voucher; the
            // goods row below does the same for its activity.
            case R.id.shop_rl:
                extras = new Bundle();
                extras.putString("shop_id", shopId);
                showActivity(this, StoreActivity.class, extras);
                break;

            case R.id.goods_ll:
                extras = new Bundle();
                extras.putString("activity_id", activityId);
                showActivity(this, DetailsFragmentActivity.class, extras);

                break;

            case R.id.back:
                finishWithResult();
        }

    }

    /**
     * Puts token and order_id into a map, which RequestSigner turns into the plain-text body of
     * the POST; the tag ties the call to this activity.
     */
    private void loadExperience(String token, String orderId) {

        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("order_id", orderId);

        okhttp3.MediaType paramsType = okhttp3.MediaType
                .parse("text/plain; charset=utf-8");
        OkHttpUtils.postString().url("https://api.shop.example/v1/order/experience/").tag(this)
                .mediaType(paramsType).content(RequestSigner.sign(this, params)).build()
                .execute(new FastCallback<ProtocolOrderExpericence>(new GsonSerializer()) {
                    @Override

                    public void onResponse(ProtocolOrderExpericence response, int id) {
                        handleResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // On a network failure the loading indicator is cleared and the shared
                        // handler reports the error using the callback id and the exception
                        // message.
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), Experience_CredentialsActivity.this);
                    }

                    public void handleResponse(ProtocolOrderExpericence response, int id) {

                        dismissLoading();
                        if (response != null) {

                            // The server message is toasted for every non-null reply, successful
                            // or not; only code "0" goes on to fill the views.
                            ToastUtil.showToast(Experience_CredentialsActivity.this, response.getMsg());
                            if (response.getCode().equals("0")) {
                                showExperience(response.getData());
                            }


                        }

                    }

                });

    }

    private void showExperience(ProtocolOrderExpericence.Data data) {
        // Any exception while reading the nested reply, such as a missing shop or activity object,
        // is printed and leaves the later views unset; the two ids are assigned first, so shopId
        // may already be set when activityId fails.
        try {
            shopId=data.getShop_Info().getId();
            activityId=data.getActivity().getId();
            experienceDate.setText(data.getActivity().getValid_endtime());
            Glide.with(this).load(data.getImg()).dontAnimate().placeholder(R.mipmap.default_try).into(experienceImage);
            experienceNum.setText(data.getExperience_code());

            Glide.with(this).load(data.getActivity().getImg_little()).dontAnimate().placeholder(R.mipmap.default_try).into(storeImage);
            storeText.setText(data.getShop_Info().getShop_name());
            shopName.setText(data.getActivity().getName());
            // Prefixes the ￥ sign, so a price of 99 shows as ￥99.
            price.setText("￥"+data.getActivity().getPrice());
            price.getPaint().setAntiAlias(true);// 抗锯齿
            // setFlags replaces the paint's whole flag set, so the price ends up both struck
            // through and anti-aliased.
            price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so it takes the same path as the title-bar back button instead of
        // the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void finishWithResult() {
        Intent i = new Intent();
        // The result is set before exit() so it is already in place when the activity finishes.
        setResult(RESULT_OK, i);
        exit();

    }
}
