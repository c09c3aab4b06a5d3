/*
 * Shows the detail of one won prize order, loaded from the server by the order id passed in the
 * launching intent, and lets the user act on it: claim it, remind the seller to ship, confirm
 * receipt, delete it, share it, answer the survey or view shipping details. When the user is
 * logged in, onCreate calls loadOrderDetail; on success the response is stored in orderData, and
 * bindOrderInfo fills the common fields and then calls updateStatusView. updateStatusView chooses
 * which action panel and labels to show from the category, status, expiry and usage flags. Each
 * action posts a signed request and then either patches orderData and re-binds, or reloads from
 * the server, and sets needRefresh. Leaving the screen reports RESULT_OK to the caller when
 * something changed; after a delete it also returns the list position received at launch.
 */
package com.cynodor.view.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.bean.ProtocolResultMsg;
import com.cynodor.bean.ProtocolWinOrderDetail;
import com.cynodor.dialog.NormalDialog;
import com.cynodor.dialog.PositionSureCancelDialog;
import com.cynodor.dialog.UnbindDialog;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.MapNavigator;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.ActivityRegistry;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.ClickDebounceListener;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

public class WinOrderDetailActivity extends BaseActivity {
    private ImageView backButton;
    private TextView titleText;
    private LinearLayout businessPhoneLayout;
    private LinearLayout complaintsLayout;
    private LinearLayout receiveLayout;
    private LinearLayout waitReceiveLayout;
    private LinearLayout waitExperienceLayout;
    private LinearLayout waitEvaluationLayout;
    private LinearLayout goodsLayout;
    private LinearLayout addressLayout;
    private LinearLayout thirdLayout;
    private LinearLayout messageLayout;
    private LinearLayout showLayout;
    private RelativeLayout shopLayout;
    private LinearLayout userRemarkLayout;
    private TextView statusText;
    private TextView receiveTimeHint;
    private TextView experienceTimeHint;
    private TextView addressText;
    private TextView nameText;
    private TextView phoneText;
    private TextView priceText;
    private TextView orderNumText;
    private TextView storeText;
    private TextView shopNameText;
    private TextView distanceText;
    private TextView startTimeText;
    private TextView receiveTimeText;
    private TextView experienceTimeText;
    private ImageView storeImage;
    private ImageView mapImage;
    private TextView logisticsButton;
    private TextView remindGoodsButton;
    private TextView sureReceiveGoodsButton;
    private TextView experienceCredentialsButton;
    private TextView deleteButton;
    private TextView baskButton;
    private TextView startAnswerButton;
    private ImageView rowImage;
    private TextView removeRecordButton;
    private TextView messageText;
    private ImageView imageView;
    private TextView userRemarkText;
    private TextView prizeShowButton;
    /**
     * Pattern "#.0" gives one decimal place. It is used only for distances of at least one
     * kilometre in updateDistance, never for the price.
     */
    private DecimalFormat priceFormat = new DecimalFormat("#.0");
    private String orderId;
    private String shopId;
    private String shopPhone;
    /**
     * Holds the category of the last bound order, "0" or "1" in the branches below.
     * onActivityResult reads it to decide whether a picked address is drawn on screen.
     */
    private String category = "0";
    /**
     * An empty value means no delivery address is known yet. For category "0" the claim button
     * refuses to submit while it is empty. It is filled by showAddress from server data or by the
     * address picker's result.
     */
    private String addressId = "";
    /**
     * Comes from the last bound order and is sent unchanged as user_remark when the prize is
     * claimed.
     */
    private String userRemark;
    private String expressRemark;
    /**
     * One shared Bundle for outgoing screens. Each click that launches a screen replaces it with a
     * new one, so it never carries extras from an earlier launch.
     */
    private Bundle bundle;
    /**
     * Stays null until the first successful load. Several click paths and every status helper read
     * it, and the remind and confirm-receipt callbacks change it in place before re-binding.
     */
    private ProtocolWinOrderDetail.Data orderData;
    /**
     * Set whenever an action changes the order on the server. exitWithResult reports RESULT_OK
     * only when it is true, so the caller knows whether to refresh.
     */
    private boolean needRefresh = false;
    private DDApplication app;
    /**
     * List position received at launch (0 if absent). It is returned unchanged by
     * finishWithPosition after a successful delete.
     */
    private int orderPosition;
    /**
     * One listener for all action views, dispatched by view id. Several branches read orderData,
     * so they need a successfully loaded order.
     */
    ClickDebounceListener clickListener = new ClickDebounceListener() {

      @Override
      public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    exitWithResult();
                    break;
                case R.id.business_phone:// 拨打电话
                    // The dialog only receives the phone number and messageHandler. Any dialing
                    // happens later in the handler, not here.
                    NormalDialog hintDialog = new NormalDialog(WinOrderDetailActivity.this, messageHandler, shopPhone,
                            getResources().getString(R.string.call_phone));
                    hintDialog.show();
                    break;
                case R.id.complaints_layout:// 投诉
                    // Opens the complaint screen for this order with a fixed "complain" value of
                    // "3". No result is expected back.
                    bundle = new Bundle();
                    bundle.putString("order_id", orderId);
                    bundle.putString("complain", "3");
                    showActivity(WinOrderDetailActivity.this, ComplaintsActivity.class, bundle);
                    break;
                case R.id.address_ll:// 地址管理
                    bundle = new Bundle();
                    bundle.putString("detail_or_info", "1");
                    // Request code 1. onActivityResult reads the chosen address_id, name,
                    // telephone and address from the result.
                    showActivityForResult(WinOrderDetailActivity.this, AddressListActivity.class, bundle, 1);
                    break;
                case R.id.find_logistics:// 物流或者奖品信息
                    openLogistics();
                    break;
                case R.id.remind_goods:// 提醒发货
                    // No loading indicator is shown before this request. On success the callback
                    // marks the order as notified and redraws it.
                    remindDelivery(app.getToken(), orderId);
                    break;
                case R.id.sure_receive_goods:// 确认收货
                    // The confirmation dialog is given the order id and messageHandler. Receipt is
                    // confirmed only through the handler, not directly from this click.
                    UnbindDialog unbindDialog = new UnbindDialog(WinOrderDetailActivity.this, messageHandler,
                            "\u60a8\u786e\u5b9a\u6536\u5230\u8d27\u4e86\u5417\uff1f",
                            "\u8bf7\u6536\u5230\u8d27\u518d\u70b9\u51fb\uff01", orderId, "");
                    unbindDialog.show();
                    break;
                case R.id.delete:// 删除
                    // Both delete views open the same confirm dialog with position 0. The delete
                    // request itself is sent from messageHandler.
                    PositionSureCancelDialog normalDialog = new PositionSureCancelDialog(WinOrderDetailActivity.this,
                            "\u60a8\u786e\u5b9a\u8981\u5220\u9664\u8bb0\u5f55\u5417\uff1f", messageHandler, 0);
                    normalDialog.show();
                    break;
                case R.id.shanchu:// 删除
                    PositionSureCancelDialog normalDialog2 = new PositionSureCancelDialog(WinOrderDetailActivity.this,
                            "\u60a8\u786e\u5b9a\u8981\u5220\u9664\u8bb0\u5f55\u5417\uff1f", messageHandler, 0);
                    normalDialog2.show();
                    break;
                case R.id.bask:// 晒单
                    bundle = new Bundle();
                    bundle.putString("order_id", orderId);
                    // Passes the prize image, name and activity id to the share editor. Request
                    // code 2 makes onActivityResult reload the order when it returns with
                    // RESULT_OK.
                    bundle.putString("activity_url", orderData.getImg_little());
                    bundle.putString("activity_name", orderData.getName());
                    bundle.putString("activity_id", orderData.getActivity_id());
                    showActivityForResult(WinOrderDetailActivity.this, Edit_BaskActivity.class, bundle, 2);
                    break;
                case R.id.start_answer:// 开始答题（参与体验）
                    bundle = new Bundle();
                    // Builds the web page address by appending the order's experience id to a
                    // fixed base. Request code 3 reloads the order after it returns with
                    // RESULT_OK.
                    bundle.putString("home_url",
                            "https://api.service.example/v1/h5/activity/experience/" + orderData.getExperience_id());
                    showActivityForResult(WinOrderDetailActivity.this, WebActivity.class, bundle, 3);
                    break;
                case R.id.goods_ll:
                    bundle = new Bundle();
                    bundle.putString("activity_id", orderData.getActivity_id());
                    showActivity(WinOrderDetailActivity.this, DetailsFragmentActivity.class, bundle);
                    break;
                case R.id.shop_rl:
                    bundle = new Bundle();
                    bundle.putString("shop_id", shopId);
                    showActivity(WinOrderDetailActivity.this, StoreActivity.class, bundle);

                    break;
                // Shares openLogistics with the shipping button, so both open either shipping
                // tracking or the prize text, depending on express_no.
                case R.id.prize_show:
                    openLogistics();
                    break;
            }
        }
    };

    /**
     * Receives the results posted by the dialogs built in clickListener. Because it is created
     * with the no-argument constructor during field initialisation, it is bound to the looper of
     * the thread that builds the activity.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shows the loading indicator first; deleteOrder's callbacks dismiss it on both
                // success and error.
                case 1: // 删除
                    showLoading();
                    deleteOrder(app.getToken(), orderId);
                    break;
                case 1457:// 收货
                    // Reads "auth_platform" from the message's data bundle and passes it to
                    // confirmReceive as its order id argument.
                    Bundle bundle = msg.getData();
                    confirmReceive(app.getToken(), bundle.getString("auth_platform"));
                    break;
                case 13432:// 打电话
                    // Does nothing when the shop has no phone number. ACTION_DIAL only opens the
                    // dialer with the number filled in and does not place the call.
                    if (!StringUtil.isEmpty(shopPhone)) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        Uri data = Uri.parse("tel:" + shopPhone);
                        intent.setData(data);
                        startActivity(intent);
                    }

                    break;
            }
        }

    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be looked up and listeners bound before any request can complete, because the
        // callbacks write straight into these views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.win_order_detail_layout);
        initViews();
        bindClickListeners();

        app = (DDApplication) getApplication();
        // This local shadows the bundle field. It only holds the launch extras.
        Bundle bundle = this.getIntent().getExtras();

        ActivityRegistry.getInstance().onActivityCreated(this);
        if (bundle != null) {
            // When there are no extras at all, orderId stays null and orderPosition stays 0.
            orderId = bundle.getString("order_id", "");
            orderPosition = bundle.getInt("order_position", 0);
        }

        // The detail container stays hidden until a load returns code "0".
        showLayout.setVisibility(View.GONE);
        // Without an automatic login, the message area is shown and the login screen is opened
        // with request code 33. The detail is not requested on this path.
        if (!isAutoLogin()) {
            messageLayout.setVisibility(View.VISIBLE);
            showActivityForResult(this, LoginActivity.class, 33);
            overridePendingTransition(R.anim.in_to_top, R.anim.to_static);
        } else {
            messageLayout.setVisibility(View.GONE);
            showLoading();
            loadOrderDetail(app.getToken(), orderId);
        }

    }

    /**
     * Only the back button gets its listener here. The remaining action views are wired up in
     * bindClickListeners, which must run after this method.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(clickListener);
        titleText = (TextView) findViewById(R.id.title_center);
        titleText.setText(R.string.win_order_detail);
        orderNumText = (TextView) findViewById(R.id.win_order_num);
        statusText = (TextView) findViewById(R.id.win_order_status);
        receiveLayout = (LinearLayout) findViewById(R.id.receive_ll);
        addressText = (TextView) findViewById(R.id.receive_address);
        nameText = (TextView) findViewById(R.id.nickname);
        phoneText = (TextView) findViewById(R.id.phone_number);
        storeText = (TextView) findViewById(R.id.store_text);
        storeImage = (ImageView) findViewById(R.id.store_image);
        shopNameText = (TextView) findViewById(R.id.shop_name);
        priceText = (TextView) findViewById(R.id.price);
        mapImage = (ImageView) findViewById(R.id.ditu_img);
        distanceText = (TextView) findViewById(R.id.service_distance);
        businessPhoneLayout = (LinearLayout) findViewById(R.id.business_phone);
        complaintsLayout = (LinearLayout) findViewById(R.id.complaints_layout);
        startTimeText = (TextView) findViewById(R.id.start_time);
        receiveTimeText = (TextView) findViewById(R.id.receive_time);
        experienceTimeHint = (TextView) findViewById(R.id.experience_time_reminder);
        experienceTimeText = (TextView) findViewById(R.id.experience_time);
        receiveTimeHint = (TextView) findViewById(R.id.receive_time_hint);
        waitReceiveLayout = (LinearLayout) findViewById(R.id.wait_receive_goods);
        logisticsButton = (TextView) findViewById(R.id.find_logistics);
        remindGoodsButton = (TextView) findViewById(R.id.remind_goods);
        sureReceiveGoodsButton = (TextView) findViewById(R.id.sure_receive_goods);
        waitExperienceLayout = (LinearLayout) findViewById(R.id.wait_experience);
        experienceCredentialsButton = (TextView) findViewById(R.id.experience_credentials);
        waitEvaluationLayout = (LinearLayout) findViewById(R.id.wait_evaluation);
        deleteButton = (TextView) findViewById(R.id.delete);
        baskButton = (TextView) findViewById(R.id.bask);
        startAnswerButton = (TextView) findViewById(R.id.start_answer);
        addressLayout = (LinearLayout) findViewById(R.id.address_ll);
        thirdLayout = (LinearLayout) findViewById(R.id.ll_third);
        shopLayout = (RelativeLayout) findViewById(R.id.shop_rl);
        goodsLayout = (LinearLayout) findViewById(R.id.goods_ll);
        rowImage = (ImageView) findViewById(R.id.row_img);
        removeRecordButton = (TextView) findViewById(R.id.shanchu);
        messageLayout = (LinearLayout) findViewById(R.id.msg_ll);
        messageText = (TextView) findViewById(R.id.msg_txt);
        showLayout = (LinearLayout) findViewById(R.id.show_ll);
        imageView = (ImageView) findViewById(R.id.image_view);
        userRemarkLayout = (LinearLayout) findViewById(R.id.ll_user_remark);
        userRemarkText = (TextView) findViewById(R.id.user_remark_txt);
        prizeShowButton = (TextView) findViewById(R.id.prize_show);
    }

    private void bindClickListeners() {
        businessPhoneLayout.setOnClickListener(clickListener);
        complaintsLayout.setOnClickListener(clickListener);
        logisticsButton.setOnClickListener(clickListener);
        remindGoodsButton.setOnClickListener(clickListener);
        sureReceiveGoodsButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        baskButton .setOnClickListener(clickListener);
        startAnswerButton.setOnClickListener(clickListener);
        addressLayout.setOnClickListener(clickListener);
        shopLayout.setOnClickListener(clickListener);
        goodsLayout.setOnClickListener(clickListener);
        removeRecordButton.setOnClickListener(clickListener);
        prizeShowButton.setOnClickListener(clickListener);
    }

    /**
     * Sends the token and order id as a signed text/plain body, tagged with this activity. A null
     * response only dismisses the loading indicator. An exception thrown while binding is caught
     * and printed, which can leave the screen partly filled.
     */
    private void loadOrderDetail(String token, String order_id) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("order_id", order_id);

        OkHttpUtils.postString().url("https://api.service.example/v1/order/info/").tag(this)
                .mediaType(MediaType.parse("text/plain; charset=utf-8")).content(RequestSigner.sign(this, params))
                .build().execute(new FastCallback<ProtocolWinOrderDetail>(new GsonSerializer()) {


                    @Override
                    public void onResponse(ProtocolWinOrderDetail response, int id) {
                        dismissLoading();
                        if (response != null) {
                            try {

                                // Any code other than "0" hides the detail and shows the server's
                                // message. A null code throws here, and the catch below absorbs
                                // it.
                                if (response.getCode().equals("0")) {
                                    showLayout.setVisibility(View.VISIBLE);
                                    // orderData must be assigned before bindOrderInfo, because
                                    // updateStatusView reads the field rather than its argument.
                                    orderData = response.getData();
                                    bindOrderInfo(response.getData());
                                } else {
                                    showLayout.setVisibility(View.GONE);
                                    messageLayout.setVisibility(View.VISIBLE);
                                    messageText.setText(response.getMsg());
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // The detail container is left in its current state; only the message area
                        // and the no-network image are shown over it.
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), WinOrderDetailActivity.this);
                        messageLayout.setVisibility(View.VISIBLE);
                        imageView.setImageDrawable(getResources().getDrawable(R.mipmap.un_network));

                    }
                });
    }

    /**
     * Category "0" hides the map icon and distance. Category "1" shows the consignee location as
     * an address that can be tapped for navigation, together with a distance. Any other category
     * changes nothing here.
     */
    private void updateDistance(final ProtocolWinOrderDetail.Data data) {
        if ("0".equals(data.getCategory())) {
            // 实体
            mapImage.setVisibility(View.GONE);
            distanceText.setVisibility(View.GONE);
        } else if ("1".equals(data.getCategory())) {//虚拟
            // A null consignee would throw here. When the location is non-empty, tapping the
            // address starts navigation to the consignee's latitude and longitude.
            if (!StringUtil.isEmpty(data.getConsignee().getLocation())) {
                addressText.setText("\u4f53\u9a8c\u5730\u5740 : " + data.getConsignee().getLocation());
                addressText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Navigation is offered only when a map app with this package name is
                        // installed; otherwise a toast is shown.
                        if (MapNavigator.isAppInstalled(WinOrderDetailActivity.this, "com.autonavi.minimap")) {
                            MapNavigator.navigate(WinOrderDetailActivity.this, "sampleapp", null, data.getConsignee().getLatitude(),
                                    data.getConsignee().getLongitude(), "0", "0");
                        } else {
                            ToastUtil.showToast(WinOrderDetailActivity.this, "\u8bf7\u5148\u5b89\u88c5\u9ad8\u5fb7\u5730\u56fe");
                        }
                    }
                });

            } else {
                addressText.setText("\u6682\u65e0\u4f53\u9a8c\u5730\u5740\uff0c\u8bf7\u8054\u7cfb\u5546\u5bb6\u83b7\u53d6\uff01");
                // With no location there is nothing to pick or navigate to, so the address row is
                // made unclickable.
                addressLayout.setClickable(false);
            }

            rowImage.setVisibility(View.GONE);
            receiveLayout.setVisibility(View.GONE);

            // A range of 0 or less means no distance is shown.
            if (data.getRange() <= 0) {
                mapImage.setVisibility(View.GONE);
                distanceText.setVisibility(View.GONE);
            } else {
                mapImage.setVisibility(View.VISIBLE);
                distanceText.setVisibility(View.VISIBLE);
                //                    距离不小于1000米时按公里显示
                if (data.getRange() >= 1000) {

                    // For example, 2000 gives 2000 / 1000 = 2, whose remainder modulo 1 is 0, so
                    // the text is "2 km". A quotient with a fractional part, such as 1.5, goes
                    // through priceFormat instead and gives "1.5 km".
                    if (data.getRange() / 1000 % 1 == 0) {
                        distanceText.setText((int) (data.getRange()) / 1000 + " km");
                    } else {
                        distanceText.setText(priceFormat.format(data.getRange() / 1000) + " km");
                    }

                } else {
                    // Below 1000 the range is floored to whole metres, so 850.7 is shown as "850
                    // m".
                    distanceText.setText((int) Math.floor(data.getRange()) + " m");
                }
            }
        }
    }

    /**
     * Used only for physical prizes that are still to be claimed or have expired. The arrow is
     * shown so the row looks selectable.
     */
    private void showAddress(ProtocolWinOrderDetail.Data data) {
        rowImage.setVisibility(View.VISIBLE);
        if (data.getAddress() != null) {
            receiveLayout.setVisibility(View.VISIBLE);
            // Taking the id from the server's address lets the claim button submit without opening
            // the address picker.
            addressId = data.getAddress().getId();
            addressText.setText(data.getAddress().getLocation() + " " + data.getAddress().getAddress());
            nameText.setText(data.getAddress().getName());
            phoneText.setText(data.getAddress().getTelephone());
        } else {
            // With no address, addressId keeps its earlier value (initially empty) and a fixed
            // prompt replaces the address text.
            addressText.setText("\u8bf7\u9009\u62e9\u60a8\u7684\u6536\u8d27\u5730\u5740");
            receiveLayout.setVisibility(View.GONE);
        }

    }

    //展示收货信息
    private void showConsignee(ProtocolWinOrderDetail.Data data) {
        // With no consignee nothing is changed, so whatever the address row showed before stays on
        // screen.
        if (data.getConsignee() != null) {
            receiveLayout.setVisibility(View.VISIBLE);
            rowImage.setVisibility(View.GONE);
            addressText.setText(data.getConsignee().getLocation());
            nameText.setText(data.getConsignee().getName());
            phoneText.setText(data.getConsignee().getTelephone());
        }

    }

    /**
     * 展示订单详情信息
     *
     * @param data
     */
    private void bindOrderInfo(final ProtocolWinOrderDetail.Data data) {
        // Called both after a load and after a local patch to orderData, so every field is
        // rewritten each time. shop_info must be non-null, or the call throws.
        showLayout.setVisibility(View.VISIBLE);
        messageLayout.setVisibility(View.GONE);
        orderNumText.setText(data.getOrder_no());
        category = data.getCategory();
        userRemark = data.getUser_remark();
        expressRemark = data.getExpress_remark();

        // Runs before updateStatusView, because the status helpers may overwrite addressText and
        // the distance views for their own state.
        updateDistance(data);
        Glide.with(this).load(data.getImg_little()).into(storeImage);
        storeText.setText(data.getShop_info().getShop_name());
        shopId = data.getShop_info().getId();
        shopNameText.setText(data.getName());
        priceText.setText("\uffe5" + data.getPrice());
        priceText.getPaint().setAntiAlias(true);
        // setFlags replaces all paint flags with anti-aliasing plus strike-through, so the price
        // is always drawn crossed out.
        priceText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        shopPhone = data.getShop_info().getTelephone();
        startTimeText.setText(data.getOpen_win_time());
        updateStatusView();
    }

    private void updateStatusView() {
        // All three action panels are hidden first, so redrawing after a state change never leaves
        // the previous panel visible. The helpers below only set what their own state needs;
        // colours and clickability changed by one branch are not reset by another.
        waitReceiveLayout.setVisibility(View.GONE);
        waitExperienceLayout.setVisibility(View.GONE);
        waitEvaluationLayout.setVisibility(View.GONE);
        if ("0".equals(orderData.getCategory())) {//实体奖品
            // For example, category "0", can_get "0" and status "2" lead to the
            // waiting-for-receipt panel with the shipping and confirm-receipt buttons, and the
            // remind button hidden.
            if ("0".equals(orderData.getCan_get())) {//未过期
                if ("0".equals(orderData.getStatus())) {//待领取
                    showPendingReceive(orderData);
                } else if ("1".equals(orderData.getStatus())) {//待发货
                    showConsignee(orderData);
                    addressLayout.setClickable(false);
                    waitReceiveLayout.setVisibility(View.VISIBLE);
                    logisticsButton.setVisibility(View.GONE);
                    sureReceiveGoodsButton.setVisibility(View.GONE);
                    remindGoodsButton.setVisibility(View.VISIBLE);
                    statusText.setText("\u5f85\u6536\u8d27");
                    thirdLayout.setVisibility(View.GONE);
                    receiveTimeText.setText(orderData.getGet_time());
                    // An order already reminded gets a grey, unclickable button. Otherwise the
                    // button stays clickable with the highlight colour. The remind callback sets
                    // is_notify to "1" and re-binds so this branch applies.
                    if ("1".equals(orderData.getIs_notify())) {//是否通知过（0 未通知，1 已通知）
                        remindGoodsButton.setText("\u5df2\u63d0\u9192");
                        remindGoodsButton.setClickable(false);
                        remindGoodsButton.setTextColor(getResources().getColor(R.color._666666));
                        remindGoodsButton.setBackgroundResource(R.drawable.circle_gray_button);
                    } else {
                        remindGoodsButton.setText("\u63d0\u9192\u53d1\u8d27");
                        remindGoodsButton.setClickable(true);
                        remindGoodsButton.setTextColor(getResources().getColor(R.color._f3511d));
                        remindGoodsButton.setBackgroundResource(R.drawable.circle_button);
                    }
                } else if ("2".equals(orderData.getStatus())) {//待收货
                    showConsignee(orderData);
                    addressLayout.setClickable(false);
                    waitReceiveLayout.setVisibility(View.VISIBLE);
                    logisticsButton.setVisibility(View.VISIBLE);
                    sureReceiveGoodsButton.setVisibility(View.VISIBLE);
                    // The button label depends on whether a tracking number exists, matching the
                    // screen openLogistics will open.
                    if (!StringUtil.isEmpty(orderData.getExpress_no())) {//express_no物流单号
                        logisticsButton.setText("\u67e5\u770b\u7269\u6d41");
                    } else {
                        logisticsButton.setText("\u67e5\u770b\u5956\u54c1");
                    }
                    remindGoodsButton.setVisibility(View.GONE);
                    statusText.setText("\u5f85\u6536\u8d27");
                    thirdLayout.setVisibility(View.GONE);
                    receiveTimeText.setText(orderData.getGet_time());
                } else { // 已收货，已评价状态
                    showEvaluationState(orderData);

                }
            } else {
                showExpired(orderData);
            }
        } else if ("1".equals(orderData.getCategory())) {//虚拟奖品
            // Virtual prizes check status first and expiry second, the reverse of physical prizes.
            // If status is not "0" and is_experience_used is neither "0" nor "1", all three panels
            // stay hidden.
            if ("0".equals(orderData.getStatus())) {
                if ("0".equals(orderData.getCan_get())) {//未过期
                    showPendingReceive(orderData);
                } else {
                    showExpired(orderData);
                }
            } else if ("0".equals(orderData.getIs_experience_used())) {//体验未使用
                if ("0".equals(orderData.getCan_use())) {//未过期
                    addressLayout.setClickable(false);
                    thirdLayout.setVisibility(View.GONE);
                    receiveTimeText.setText(orderData.getGet_time());
                    waitExperienceLayout.setVisibility(View.VISIBLE);
                    experienceCredentialsButton.setText("\u4f53\u9a8c\u51ed\u8bc1");
                    statusText.setText("\u5f85\u4f53\u9a8c");
                    // The listener is replaced on each redraw. needRefresh is set before leaving,
                    // because the voucher screen may change the order; request code 4 reloads it
                    // when that screen returns RESULT_OK.
                    experienceCredentialsButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putString("order_id", orderId);
                            needRefresh = true;
                            showActivityForResult(WinOrderDetailActivity.this, Experience_CredentialsActivity.class,
                                    bundle, 4);
                        }
                    });

                } else {
                    showExpired(orderData);
                }
            } else if ("1".equals(orderData.getIs_experience_used())) {//0未使用 1已使用
                showEvaluationState(orderData);
            }
        }
    }

    /**
     * Reuses the wait-experience panel as the claim panel. Only physical prizes get the address
     * row made selectable.
     */
    private void showPendingReceive(final ProtocolWinOrderDetail.Data data) {
        if ("0".equals(data.getCategory())) {
            showAddress(data);
            addressLayout.setClickable(true);
        }
        waitExperienceLayout.setVisibility(View.VISIBLE);
        experienceCredentialsButton.setText("\u7acb\u5373\u9886\u53d6");
        receiveTimeHint.setText("\u9886\u53d6\u5230\u671f\u65f6\u95f4\uff1a");
        statusText.setText("\u5f85\u9886\u53d6");
        thirdLayout.setVisibility(View.GONE);
        // The listener captures data, so the category test uses the order that was bound when the
        // panel was drawn.
        experienceCredentialsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ("0".equals(data.getCategory())) {
                    // Physical prizes need an address before claiming. Virtual prizes submit at
                    // once with whatever addressId holds, which is empty unless an address was
                    // set.
                    if (StringUtil.isEmpty(addressId)) {
                        ToastUtil.showToast(WinOrderDetailActivity.this, "\u8bf7\u9009\u62e9\u60a8\u7684\u6536\u8d27\u5730\u5740");
                    } else {
                        submitAddress(app.getToken(), orderId, addressId, userRemark);
                    }
                } else {
                    submitAddress(app.getToken(), orderId, addressId, userRemark);
                }

            }
        });
        receiveTimeText.setText(data.getGet_expire_time());

    }

    /**
     * Expired orders are shown read-only. Physical prizes still show their address, and the
     * remove-record button is made visible.
     */
    private void showExpired(ProtocolWinOrderDetail.Data data) {
        if ("0".equals(data.getCategory())) {
            showAddress(data);
        }
        addressLayout.setClickable(false);
        waitExperienceLayout.setVisibility(View.VISIBLE);
        statusText.setText("\u5df2\u8fc7\u671f");
        statusText.setTextColor(getResources().getColor(R.color._797979));
        removeRecordButton.setVisibility(View.VISIBLE);
        experienceCredentialsButton.setText("\u5df2\u8fc7\u671f");
        experienceCredentialsButton.setBackgroundResource(R.drawable.circle_gray_layout);
        experienceCredentialsButton.setTextColor(getResources().getColor(R.color.white));
        // Physical prizes show the claim deadline. Other categories show the time the prize was
        // received.
        if ("0".equals(data.getCategory())) {
            receiveTimeHint.setText("\u9886\u53d6\u5230\u671f\u65f6\u95f4\uff1a");
            receiveTimeText.setText(data.getGet_expire_time());
        } else {
            receiveTimeHint.setText("\u9886\u53d6\u65f6\u95f4\uff1a");
            receiveTimeText.setText(data.getGet_time());
        }
        thirdLayout.setVisibility(View.GONE);
    }

    // 待评价
    private void showEvaluationState(final ProtocolWinOrderDetail.Data data) {
        addressLayout.setClickable(false);
        if ("0".equals(data.getCategory())) {//实体
            showConsignee(data);
        } else {
            updateDistance(data);
        }
        // Status "3" still allows the survey and sharing. The survey button is clickable only
        // while is_write is "0".
        if ("3".equals(data.getStatus())) {//已收货
            showTimeInfo(data);
            waitEvaluationLayout.setVisibility(View.VISIBLE);
            statusText.setText("\u5f85\u8bc4\u4ef7");
            deleteButton.setVisibility(View.GONE);
            if ("1".equals(data.getIs_experience())) {//1有体验
                startAnswerButton.setVisibility(View.VISIBLE);
                baskButton.setVisibility(View.VISIBLE);
                if ("0".equals(data.getIs_write())) {//0未填写
                    startAnswerButton.setClickable(true);
                    startAnswerButton.setText("\u586b\u5199\u95ee\u5377");
                } else if ("1".equals(data.getIs_write())) {//1 已填写
                    startAnswerButton.setText("\u5df2\u586b\u5199");
                    startAnswerButton.setTextColor(getResources().getColor(R.color._f3511d));
                    startAnswerButton.setBackgroundResource(R.drawable.circle_button);
                    startAnswerButton.setClickable(false);
                }
            } else {
                startAnswerButton.setVisibility(View.GONE);
            }
            updateShowOrderButton(data);
        } else if ("4".equals(data.getStatus())) {
            showTimeInfo(data);
            waitEvaluationLayout.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            statusText.setText("\u5df2\u8bc4\u4ef7");
            updateShowOrderButton(data);

            if ("1".equals(data.getIs_experience())) {//1有体验
                startAnswerButton.setVisibility(View.VISIBLE);
            } else if ("0".equals(data.getIs_experience())) {
                startAnswerButton.setVisibility(View.GONE);
            }
        }

        // The prize/shipping button is only for physical prizes, and its label follows express_no
        // in the same way as openLogistics.
        if ("0".equals(data.getCategory())) {
            prizeShowButton.setVisibility(View.VISIBLE);
            if (StringUtil.isEmpty(data.getExpress_no())) {
                prizeShowButton.setText("\u67e5\u770b\u5956\u54c1");
            } else {
                prizeShowButton.setText("\u67e5\u770b\u7269\u6d41");
            }
        } else {
            prizeShowButton.setVisibility(View.GONE);
        }
    }

    /**
     * For virtual prizes both time rows show exper_time. Any category other than "0" or "1" leaves
     * them unchanged.
     */
    private void showTimeInfo(final ProtocolWinOrderDetail.Data data) {
        if ("0".equals(data.getCategory())) {//实体
            experienceTimeHint.setText("\u6536\u8d27\u65f6\u95f4: ");
            experienceTimeText.setText(data.getSign_time());
            thirdLayout.setVisibility(View.VISIBLE);
            receiveTimeText.setText(data.getGet_time());
        } else if ("1".equals(data.getCategory())) {//虚拟
            experienceTimeHint.setText("\u4f53\u9a8c\u65f6\u95f4\uff1a");
            experienceTimeText.setText(data.getExper_time());
            thirdLayout.setVisibility(View.VISIBLE);
            receiveTimeText.setText(data.getExper_time());
        }
    }

    /**
     * Only status "3" and status "4" change anything. It is only called from those two branches of
     * showEvaluationState.
     */
    private void updateShowOrderButton(ProtocolWinOrderDetail.Data data) {
        switch (data.getStatus()) {
            case "3":// 已收货
                // is_show_order "0" leaves the share button clickable with its default style; "1"
                // shows it greyed out as already shared.
                if ("0".equals(data.getIs_show_order())) {// 是否晒单过（0 未晒单，1
                    // 已晒单）
                    baskButton.setClickable(true);
                    baskButton.setText("\u6652\u5355");
                } else if ("1".equals(data.getIs_show_order())) {
                    baskButton.setClickable(false);
                    baskButton.setText("\u5df2\u6652\u5355");
                    baskButton.setTextColor(getResources().getColor(R.color._f3511d));
                    baskButton.setBackgroundResource(R.drawable.circle_button);
                }
                break;
            case "4"://已评价
                baskButton.setClickable(false);
                baskButton.setVisibility(View.VISIBLE);
                baskButton.setText("\u5df2\u6652\u5355");
                baskButton.setTextColor(getResources().getColor(R.color._f3511d));
                baskButton.setBackgroundResource(R.drawable.circle_button);
                startAnswerButton.setVisibility(View.VISIBLE);
                startAnswerButton.setText("\u5df2\u586b\u5199");
                startAnswerButton.setClickable(false);
                startAnswerButton.setTextColor(getResources().getColor(R.color._f3511d));
                startAnswerButton.setBackgroundResource(R.drawable.circle_button);
                break;
        }
    }

    /**
     * A tracking number opens the shipping screen for this order. Otherwise the prize information
     * screen shows the shipping remark text. orderData must already be loaded.
     */
    private void openLogistics() {
        if (!StringUtil.isEmpty(orderData.getExpress_no())) {// 是否有物流单号
            bundle = new Bundle();
            bundle.putString("order_id", orderId);
            showActivity(this, LogisticsShowActivity.class, bundle);
        } else {
            bundle = new Bundle();
            bundle.putString("text", orderData.getExpress_remark());
            showActivity(this, PrizeInfoActivity.class, bundle);
        }
    }

    // 确认收货
    private void confirmReceive(String token, String order_id) {
        // On code "0" the order is not reloaded. Instead status is set to "3" and sign_time to the
        // current local time as yyyy-MM-dd HH:mm:ss, and re-binding then moves the screen into the
        // waiting-for-review state. The server's message is shown as a toast in every case.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("order_id", order_id);// （中奖id）

        OkHttpUtils.postString().url("https://api.service.example/v1/order/recive/").tag(this)
                .mediaType(MediaType.parse("text/plain; charset=utf-8")).content(RequestSigner.sign(this, params))
                .build().execute(new FastCallback<ProtocolResultMsg>(new GsonSerializer()) {


                    @Override
                    public void onResponse(ProtocolResultMsg response, int id) {
                        dismissLoading();
                        if (response != null) {
                            try {
                                ToastUtil.showToast(WinOrderDetailActivity.this, response.getMsg());
                                if (response.getCode().equals("0")) {
                                    orderData.setStatus("3");
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String date = sdf.format(new Date());
                                    orderData.setSign_time(date);
                                    bindOrderInfo(orderData);
                                    needRefresh = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), WinOrderDetailActivity.this);

                    }
                });
    }

    // 删除订单
    private void deleteOrder(String token, String order_id) {
        // On code "0" the screen closes through finishWithPosition. Any other code only shows the
        // server's message as a toast.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("order_id", order_id);// （中奖id）


        OkHttpUtils.postString().url("https://api.service.example/v1/order/delete/").tag(this)
                .mediaType(MediaType.parse("text/plain; charset=utf-8")).content(RequestSigner.sign(this, params))
                .build().execute(new FastCallback<ProtocolResultMsg>(new GsonSerializer()) {


                    @Override
                    public void onResponse(ProtocolResultMsg response, int id) {
                        dismissLoading();
                        if (response != null) {
                            try {
                                ToastUtil.showToast(WinOrderDetailActivity.this, response.getMsg());
                                if (response.getCode().equals("0")) {
                                    finishWithPosition(orderPosition);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), WinOrderDetailActivity.this);

                    }
                });
    }

    /**
     * address_id may be empty for virtual prizes, and user_remark may be null. On success the
     * order is reloaded from the server rather than patched locally, because claiming can change
     * several fields.
     */
    private void submitAddress(String token, final String order_id, String address_id, String user_remark) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("order_id", order_id);
        params.put("address_id", address_id);
        params.put("user_remark", user_remark);

        OkHttpUtils.postString().url("https://api.service.example/v1/user/win/get/").tag(this)
                .mediaType(MediaType.parse("text/plain; charset=utf-8")).content(RequestSigner.sign(this, params))
                .build().execute(new FastCallback<ProtocolResultMsg>(new GsonSerializer()) {


                    @Override
                    public void onResponse(ProtocolResultMsg response, int id) {
                        dismissLoading();
                        if (response != null) {
                            try {
                                ToastUtil.showToast(WinOrderDetailActivity.this, response.getMsg());
                                if (response.getCode().equals("0")) {
                                    needRefresh = true;
                                    showLoading();
                                    // Uses the order_id parameter captured by the callback, not
                                    // the orderId field.
                                    loadOrderDetail(app.getToken(), order_id);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), WinOrderDetailActivity.this);

                    }
                });
    }

    /**
     * On success only is_notify is changed. Re-binding redraws the remind button as already
     * reminded and unclickable.
     */
    private void remindDelivery(String token, String order_id) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("order_id", order_id);

        OkHttpUtils.postString().url("https://api.service.example/v1/order/remind/").tag(this)
                .mediaType(MediaType.parse("text/plain; charset=utf-8")).content(RequestSigner.sign(this, params))
                .build().execute(new FastCallback<ProtocolResultMsg>(new GsonSerializer()) {


                    @Override
                    public void onResponse(ProtocolResultMsg response, int id) {
                        dismissLoading();
                        if (response != null) {
                            try {
                                ToastUtil.showToast(WinOrderDetailActivity.this, response.getMsg());
                                if (response.getCode().equals("0")) {
                                    orderData.setIs_notify("1");
                                    bindOrderInfo(orderData);
                                    needRefresh = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), WinOrderDetailActivity.this);

                    }
                });
    }

    // 返回值的处理
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; other request codes are passed only to super.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                if (data != null) {
                    // addressId is updated for every category, but the chosen address is drawn
                    // only for physical prizes. The map and distance views are hidden because they
                    // belong to virtual prizes.
                    addressId = data.getStringExtra("address_id");
                    String name = data.getStringExtra("name");
                    String telephone = data.getStringExtra("telephone");
                    String address = data.getStringExtra("address");
                    if ("0".equals(category)) {// 实体
                        addressText.setText(address);
                        receiveLayout.setVisibility(View.VISIBLE);
                        nameText.setText(name);
                        phoneText.setText(telephone);
                        mapImage.setVisibility(View.GONE);
                        distanceText.setVisibility(View.GONE);
                    }
                }

            } else if (requestCode == 3) {// 完成体验问卷返回时刷新数据
                needRefresh = true;
                showLoading();
                loadOrderDetail(app.getToken(), orderId);
            } else if (requestCode == 2) {// 晒完单返回时刷新数据
                needRefresh = true;
                showLoading();
                loadOrderDetail(app.getToken(), orderId);
            } else if (requestCode == 4) {//体验凭证返回时刷新
                needRefresh = true;
                showLoading();
                loadOrderDetail(app.getToken(), orderId);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the loading indicator and loads the current order again with the current token.
     */
    public void reloadOrderDetail() {
        showLoading();
        loadOrderDetail(app.getToken(), orderId);
    }

    // 按返回键时刷新前一个页面的数据
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so that leaving always goes through exitWithResult and reports
        // the refresh flag.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exitWithResult() {
        // With no change the result is left as it was before exit() is called.
        if (needRefresh) {// 数据有变更时返回 RESULT_OK，通知前一页面刷新
            Intent intent = new Intent();
            WinOrderDetailActivity.this.setResult(RESULT_OK, intent);
        }
        exit();
    }

    /**
     * Always sets RESULT_OK with the position received at launch under "order_position" before
     * calling exit().
     */
    private void finishWithPosition(int position) {
        Intent intent = new Intent();
        intent.putExtra("order_position", position);
        WinOrderDetailActivity.this.setResult(RESULT_OK, intent);
        exit();
    }
}
