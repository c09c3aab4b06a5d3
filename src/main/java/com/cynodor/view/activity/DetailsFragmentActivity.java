/*
 * Runs the detail screen for one activity: an outer pager hosts a vertical pager with two
 * fragments, above a bottom bar for following, scheduling or joining and a title bar with share
 * and menu buttons. The DetailFragment reports its loaded state through the listener methods here.
 * onOctoResult stores activeStatus, partStatus and isWin and sets the join button's text, color
 * and clickability. A click on the join bar then either schedules, takes a location fix and joins,
 * or opens the won-order screen. Every schedule or join reply goes through handleJoinResult, which
 * can open dialogs whose events come back on shareHandler. Leaving the screen returns the four
 * stored values to the caller, or an empty result intent once the follow state has changed.
 */
package com.cynodor.view.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.mob.tools.utils.UIHandler;
import com.cynodor.R;
import com.cynodor.adapter.TabPagerAdapter;
import com.cynodor.adapter.ViewPagerAdapter;
import com.cynodor.bean.ProtocolDetail;
import com.cynodor.bean.ProtocolPart;
import com.cynodor.bean.ProtocolResultMsg;
import com.cynodor.bean.ProtocolShare_Callback;
import com.cynodor.request.RequestSigner;
import com.cynodor.callback.OctoStringCallback;
import com.cynodor.callback.QuadStringCallback;
import com.cynodor.callback.StringCallback;
import com.cynodor.callback.StringListener;
import com.cynodor.dialog.ConfirmDialog;
import com.cynodor.dialog.PartScheduleDialog;
import com.cynodor.dialog.PayDialog;
import com.cynodor.dialog.QrStoreDialog;
import com.cynodor.dialog.ShareCallbackDialog;
import com.cynodor.dialog.ShareDialog;
import com.cynodor.network.DensityUtils;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.tools.LogUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.tools.VersionUtils;
import com.cynodor.view.ActivityRegistry;
import com.cynodor.view.BaseFragmentActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.detail.DetailFragment;
import com.cynodor.view.detail.DetailInfoFragment;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.DetailViewPager;
import com.cynodor.view.widget.DetailsPopupWindow;
import com.cynodor.view.widget.PayPasswordKeyboard;
import com.cynodor.view.widget.VerticalViewPager;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * The instance is passed to the DetailFragment as its follow, status, refresh and title listener,
 * to the popup menu as its click listener, and to UIHandler as the Handler.Callback for share
 * results from platformListener.
 */
public class DetailsFragmentActivity extends BaseFragmentActivity implements Handler.Callback, StringCallback,
        QuadStringCallback, OctoStringCallback, StringListener, DetailsPopupWindow.OnMenuClickListener {
    private LinearLayout titleLayout;
    private ImageView backButton;
    private ImageView titleRightButton;
    private DetailsPopupWindow morePopup;
    private ImageView shareButton;
    private CheckBox collectCheckBox;
    private TextView titleCenterText;
    private TextView collectText, joinText, tryBeansText;
    private VerticalViewPager verticalViewPager;
    private LinearLayout collectLayout, joinLayout, joinFlagLayout, storeLayout, tryBeansLayout;

    private SharedPreferences preferences;
    private DetailViewPager detailViewPager;
    private LayoutInflater inflater;
    /**
     * Holds the single outer page built by createPageViews; it is created with the object so the
     * first add never hits null.
     */
    private List<View> pageViews = new ArrayList<View>();
    /**
     * Fixed order, filled by createFragments: the DetailFragment at index 0 and the
     * DetailInfoFragment at index 1.
     */
    private List<Fragment> fragmentList = null;
    /**
     * Reassigned from partFragment at the start of every debounced click, so the share cases in
     * shareHandler use the detail fetched on the most recent click.
     */
    private ProtocolDetail activityDetail;
    private DDApplication app;

    /**
     * The first fragment: source of the ProtocolDetail, reloaded after join results, and its
     * countdown is cancelled in onDestroy.
     */
    private DetailFragment partFragment;
    /**
     * Static and shared by every instance. It is reset when an instance is created or destroyed,
     * by code 20046, or overwritten by the next keyboard entry.
     */
    public static String password = "";
    /**
     * Created only when a reply carries code 20045, and dismissed when a later join succeeds.
     */
    private PayDialog passwordDialog;

    /**
     * Stays "" until the first onOctoResult, so a join click before then matches none of the
     * status checks and only opens the order screen when isWin is "1".
     */
    private String activeStatus = "";
    /**
     * Only partStatus starts as ""; the other three stay null until onSaveInstanceState data, the
     * intent or onQuadResult supplies them.
     */
    private String activityId, partNumber, winStatus, activityStatus, partStatus = "";
    /**
     * Set from the url of a reply with code 20013, then opened by shareHandler case 78844.
     */
    private String homeUrl;
    /**
     * Copied from activityDetail by the share click or share cases 3684 and 788443; if
     * activityDetail was null they keep their earlier values, null on first use.
     */
    private String shareImageUrl, shareUrl, shareTitle, shareText;
    /**
     * Compared with "1" by the join click to open the won-order screen instead of joining.
     */
    private String isWin = "";
    /**
     * Reused by finishWithResult, so each call overwrites the same four extras.
     */
    private Intent resultIntent = new Intent();
    /**
     * Replaced by a new client on every startLocation call.
     */
    private AMapLocationClient locationClient;
    /**
     * Becomes true after any successful follow or unfollow; back navigation then uses
     * finishWithoutResult instead of returning the activity values.
     */
    private boolean followChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is static, so a value left by an earlier instance is cleared before this one
        // can send it.
        password = "";
        try {
            // Values restored from a recreated instance; activityId may be overwritten just below.
            if (savedInstanceState != null) {
                activityId = savedInstanceState.getString("activity_id");
                partNumber = savedInstanceState.getString("part_number");
                winStatus = savedInstanceState.getString("win_status");
                activityStatus = savedInstanceState.getString("activity_status");
            }
            setContentView(R.layout.detail_fragment);
            app = (DDApplication) getApplication();
            inflater = LayoutInflater.from(this);
            // Whenever the intent has extras, its activity_id wins over the restored one,
            // defaulting to "" if the key is absent.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                activityId = bundle.getString("activity_id", "");
            }
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            detailViewPager = (DetailViewPager) findViewById(R.id.viewPager);
            // Besides building the adapter's list, this call assigns verticalViewPager.
            ViewPagerAdapter adapter = new ViewPagerAdapter(createPageViews());
            detailViewPager.setAdapter(adapter);

            List<Fragment> listFragments = createFragments(getIntent().getExtras());
            TabPagerAdapter fragmentAdapter = new TabPagerAdapter(getSupportFragmentManager(), listFragments);
            verticalViewPager.setAdapter(fragmentAdapter);

            // Adds this screen to the app's activity registry.
            ActivityRegistry.getInstance().onActivityCreated(this);
            // 初始化分享平台
            ShareSDK.initSDK(this);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Six views share the one debounced clickListener; onOctoResult later turns the join bar's
     * clickability on or off.
     */
    private void initViews() {
        titleLayout = (LinearLayout) findViewById(R.id.title);
        backButton = (ImageView) findViewById(R.id.back);
        titleRightButton = (ImageView) findViewById(R.id.title_right);
        shareButton = (ImageView) findViewById(R.id.share);
        collectCheckBox = (CheckBox) findViewById(R.id.conner_image);
        titleCenterText = (TextView) findViewById(R.id.title_center);
        collectText = (TextView) findViewById(R.id.coner_text);
        storeLayout = (LinearLayout) findViewById(R.id.store_layout);
        collectLayout = (LinearLayout) findViewById(R.id.conner_layout);
        joinLayout = (LinearLayout) findViewById(R.id.Immediately_layout);
        joinFlagLayout = (LinearLayout) findViewById(R.id.Immediately_flag_layout);
        joinText = (TextView) findViewById(R.id.Immediately);

        tryBeansLayout = (LinearLayout) findViewById(R.id.try_beans_ll);
        tryBeansText = (TextView) findViewById(R.id.try_beans_txt);

        storeLayout.setOnClickListener(clickListener);
        collectLayout.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
        titleCenterText.setText(R.string.active_detail);
        titleRightButton.setOnClickListener(clickListener);
        joinFlagLayout.setOnClickListener(clickListener);

    }

    /**
     * Builds two overlay pages, one tied to shareButton and one to joinFlagLayout, each closed by
     * a tap on its own guide image. Afterwards the current version name is stored under
     * "guideversion2". onOctoResult shows the guide only while that key, read from the default
     * shared preferences, is still "0".
     */
    public void showGuide(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.guide_view3, null);
        ImageView guide_view_flag = (ImageView) view.findViewById(R.id.guide_view_flag);
        ImageView guide_view = (ImageView) view.findViewById(R.id.guide_view);
        guide_view_flag.setImageResource(R.mipmap.guide_share);
        guide_view.setImageResource(R.mipmap.guide_know);

        View view2 = inflater.inflate(R.layout.guide_view2, null);
        ImageView guide_view_flag2 = (ImageView) view2.findViewById(R.id.guide_view_flag);
        ImageView guide_view2 = (ImageView) view2.findViewById(R.id.guide_view);
        guide_view_flag2.setImageResource(R.mipmap.guide_appoint);
        guide_view2.setImageResource(R.mipmap.guide_know);

        // The third constructor argument is the app version name, the same value written to prefs
        // at the end.
        final com.sbingo.guide.a.a_2 builder = new com.sbingo.guide.a.a_2(this, VersionUtils.getVersionName(this), true);
        builder.a(shareButton, view, com.sbingo.guide.a.b.LEFT_BOTTOM, com.sbingo.guide.a.c.CIRCULAR);
        builder.a(joinFlagLayout, view2, com.sbingo.guide.a.b.TOP,
                com.sbingo.guide.a.c.RECTANGULAR, DensityUtils.dp2px(this, 50), DensityUtils.dp2px(this, 20));
        guide_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                builder.b();
            }
        });
        guide_view2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                builder.b();
            }
        });
        builder.a();
        // Once this value is stored, later onOctoResult calls no longer show the guide, because
        // the check compares the key with "0".
        LoginPrefs.putString(this, "guideversion2", VersionUtils.getVersionName(this));

    }

    /**
     * Inflates the single outer page and keeps its vertical pager in a field; each call appends to
     * pageViews, so it is called once, from onCreate.
     */
    private List<View> createPageViews() {
        // 导入ViewPager中的View
        View view = inflater.inflate(R.layout.viewpager_one, null);
        verticalViewPager = (VerticalViewPager) view.findViewById(R.id.check_one);
        pageViews.add(view);

        return pageViews;
    }

    /**
     * Both fragments receive activityId as it stands at this point in onCreate. If construction
     * throws, the exception is printed and the list is returned with only the fragments added so
     * far.
     */
    private List<Fragment> createFragments(Bundle bundle) {
        try {

            fragmentList = new ArrayList<Fragment>();

            // The detail fragment gets the vertical pager so it can work with the pager that hosts
            // it.
            partFragment = new DetailFragment(activityId, verticalViewPager);
            partFragment.setFollowListener(this);
            partFragment.setStatusListener(this);
            partFragment.setRefreshListener(this);
            partFragment.setTitleListener(this);
            partFragment.setTitleListener(this);
            fragmentList.add(partFragment);

            DetailInfoFragment pageSecondFragment = new DetailInfoFragment(activityId);
            fragmentList.add(pageSecondFragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragmentList;
    }

    /**
     * 收藏/取消收藏
     *
     * @param token
     * @param activity_id
     * @param type        1:收藏 0:取消收藏
     */
    private void followActivity(String token, String activity_id, final String type) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("activity_id", activity_id);
        params.put("type", type);

        OkHttpUtils.postString()
                .tag(this)
                .url("https://api.trial.example/v1/activity/follow/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback(new GsonSerializer()) {
                    @Override
                    public void onResponse(Object o, int i) {
                        followResponse((ProtocolResultMsg) o, i);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), DetailsFragmentActivity.this);
                    }

                    public void followResponse(ProtocolResultMsg response, int i) {
                        if (response != null) {
                            ToastUtil.showToast(DetailsFragmentActivity.this, response.getMsg());
                            boolean isSucceed = response.getCode().equals("0");
                            try {
                                if (isSucceed) {
                                    if (type.equals("1")) {
                                        collectCheckBox.setChecked(true);
                                        collectText.setText("取消收藏");
                                        activityDetail.getData().setIs_follow("1");
                                    } else {
                                        collectCheckBox.setChecked(false);
                                        collectText.setText("收藏");
                                        activityDetail.getData().setIs_follow("0");
                                    }
                                    followChanged = true;
                                }
                            } catch (Exception e) {
                            }
                        }
                    }

                });

    }

    /**
     * 预约活动
     */
    private void scheduleActivity(String token, String address, String activity_id) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("address", address);
        params.put("activity_id", activity_id);

        OkHttpUtils.postString()
                .tag(this)
                .url("https://api.trial.example/v1/activity/schedule/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback(new GsonSerializer()) {
                    @Override
                    public void onResponse(Object o, int i) {
                        scheduleResponse((ProtocolPart) o, i);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), DetailsFragmentActivity.this);
                    }

                    public void scheduleResponse(ProtocolPart response, int i) {
                        dismissLoading();
                        if (response != null) {
                            handleJoinResult(response.getCode(), response.getMsg(), response.getData().getUrl(), response.getData().getGrowth_val(), response.getData().getTrybean_number(), "0");
                        }
                    }

                });
    }

    /**
     * 用户参与活动
     *
     * @param token
     * @param address
     * @param activity_id
     * @param latitude
     * @param longitude
     * @param password
     */
    private void joinActivity(String token, String address, String activity_id, String latitude, String longitude, String password) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("address", address);
        params.put("activity_id", activity_id);
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("password", password);

        OkHttpUtils.postString()
                .tag(this)
                .url("https://api.trial.example/v1/activity/part/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback(new GsonSerializer()) {
                    @Override
                    public void onResponse(Object o, int i) {
                        partResponse((ProtocolPart) o, i);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), DetailsFragmentActivity.this);
                    }

                    public void partResponse(ProtocolPart response, int i) {
                        dismissLoading();
                        if (response != null) {
                            handleJoinResult(response.getCode(), response.getMsg(), response.getData().getUrl(), response.getData().getGrowth_val(), response.getData().getTrybean_number(), "1");
                        }
                    }

                });

    }

    /**
     * 分享回调接口，Code 为 0 时显示获得的奖励
     */
    private void requestShareCallback(String token) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);

        OkHttpUtils.postString()
                .tag(this)
                .url("https://api.trial.example/v1/share/callback/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback(new GsonSerializer()) {
                    @Override
                    public void onResponse(Object o, int i) {
                        shareCallbackResponse((ProtocolShare_Callback) o, i);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), DetailsFragmentActivity.this);
                    }

                    public void shareCallbackResponse(ProtocolShare_Callback response, int i) {
                        dismissLoading();
                        if (response != null) {
                            // The reward dialog opens only when at least one value differs from
                            // "-1". For example, trybean "5" with growth "-1" shows it, while both
                            // at "-1" show nothing. A non-zero code only toasts the message.
                            if (response.getCode().equals("0")) {
                                if (!"-1".equals(response.getData().getTrybean_number()) || !"-1".equals(response.getData().getGrowth_val())) {
                                    ShareCallbackDialog share_callback_dialog = new ShareCallbackDialog(DetailsFragmentActivity.this, response.getData().getTrybean_number(), response.getData().getGrowth_val());
                                    share_callback_dialog.show();
                                }
                            } else {
                                ToastUtil.showToast(DetailsFragmentActivity.this, response.getMsg());
                            }
                        }
                    }

                });
    }

    /**
     * 点击监听
     */
    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            activityDetail = partFragment.getProtocolDetail();
            switch (v.getId()) {
                case R.id.back:
                    // This is the same choice onKeyDown makes for the hardware back key.
                    if (followChanged) {
                        finishWithoutResult();
                    } else {
                        finishWithResult();
                    }
                    break;
                case R.id.store_layout:
                    try {
                        // A null activityDetail throws here; the exception is caught and printed,
                        // and no screen opens.
                        Bundle bundle = new Bundle();
                        bundle.putString("shop_id", activityDetail.getData().getShop_id());
                        launchActivity(DetailsFragmentActivity.this, StoreActivity.class, bundle);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.conner_layout: // 收藏
                    try {
                        if (isAutoLogin()) {
                            // Only an explicit "0" follows. Any other is_follow value, or a null
                            // activityDetail, sends an unfollow with type "0".
                            if (activityDetail != null && activityDetail.getData().getIs_follow().equals("0")) { // 收藏
                                followActivity(app.getToken(), activityId, "1");
                            } else {
                                followActivity(app.getToken(), activityId, "0");
                            }
                        } else {
                            launchActivity(DetailsFragmentActivity.this, LoginActivity.class);
                            overridePendingTransition(R.anim.in_to_top, R.anim.to_static);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.Immediately_flag_layout: // 立即揭晓
                    try {
                        // Status "0" schedules directly. For "1" and "3", a winner opens the won
                        // order and anyone else starts a location fix whose listener sends the
                        // join. For any other value, such as "2", only a winner gets a response.
                        if (activeStatus.equals("0")) { // 预约
                            showLoading();
                            scheduleActivity(app.getToken(), app.getAddress(), activityId);
                        } else if (activeStatus.equals("1") || activeStatus.equals("3")) {
                            if (isWin.equals("1")) {
                                Bundle bundle_activity = new Bundle();
                                bundle_activity.putString("order_id", activityDetail.getData().getOrder_id());
                                launchActivity(DetailsFragmentActivity.this, WinOrderDetailActivity.class, bundle_activity);
                            } else {
                                startLocation();
                            }
                        } else {
                            if (isWin.equals("1")) {
                                Bundle bundle_activity = new Bundle();
                                bundle_activity.putString("order_id", activityDetail.getData().getOrder_id());
                                launchActivity(DetailsFragmentActivity.this, WinOrderDetailActivity.class, bundle_activity);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.share:
                    try {
                        // The fields are filled before the dialog opens, because the platform
                        // cases in shareHandler read them when the user picks a target.
                        if (activityDetail != null) {
                            shareImageUrl = activityDetail.getData().getImg_little().get(0);
                            shareUrl = activityDetail.getData().getShare_url();
                            shareTitle = getResources().getString(R.string.activity_title);
                            shareText = activityDetail.getData().getName();
                        }
                        ShareDialog share_dialog = new ShareDialog(DetailsFragmentActivity.this, shareHandler);
                        share_dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.title_right:
                    // A new popup is built on every click; its width and height are 115dp and 92dp
                    // converted to pixels.
                    morePopup = new DetailsPopupWindow(DetailsFragmentActivity.this, DensityUtils.dp2px(DetailsFragmentActivity.this, 115), DensityUtils.dp2px(DetailsFragmentActivity.this, 92));
                    if (morePopup == null) {
                        morePopup.getContentView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (!hasFocus) {
                                    morePopup.dismiss();
                                }
                            }
                        });
                    }
                    morePopup.setFocusable(true);
                    // 显示窗口
                    morePopup.showAsDropDown(titleRightButton, -DensityUtils.dp2px(DetailsFragmentActivity.this, 53),
                            -DensityUtils.dp2px(DetailsFragmentActivity.this, 10));
                    morePopup.update();
                    // Menu item clicks come back to onMenuItemClick.
                    morePopup.setClickListener(DetailsFragmentActivity.this);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        password = "";
        try {
            detailViewPager.removeAllViews();
            detailViewPager = null;
            verticalViewPager.removeAllViews();
            verticalViewPager = null;
            OkHttpUtils.getInstance().cancelTag(this);
            partFragment.cancelCountdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(String status) {
        if (status.equals("0")) {// 未收藏
            collectCheckBox.setChecked(false);
            collectText.setText("收藏");
        } else {
            collectCheckBox.setChecked(true);
            collectText.setText("取消收藏");
        }

    }

    @Override
    public void onOctoResult(final String active_status, String part_status, String attend_number, String part_number, String is_win, String win_status, String is_energy_full, String trybean_number) {

        try {
            // The guide appears only before scheduling an activity that is announced but not yet
            // open, and only while the stored guide key is still "0", its default when absent.
            if (active_status.equals("0") && part_status.equals("0") && preferences.getString("guideversion2", "0").equals("0")) {
                showGuide(inflater);
            }
            activeStatus = active_status;
            partStatus = part_status;
            isWin = is_win;
            joinLayout.setVisibility(View.VISIBLE);
            joinLayout.setBackgroundResource(R.color.home_main_color);
            if (win_status.equals("0")) {
                if (active_status.equals("0")) {// 预告中
                    if (part_status.equals("0")) {
                        joinText.setText(R.string.go_appoint);
                        joinFlagLayout.setClickable(true);
                    } else {
                        joinText.setText(R.string.already_appoint);
                        joinLayout.setBackgroundResource(R.color._999999);
                        joinFlagLayout.setClickable(false);
                    }
                } else if (active_status.equals("1")) {
                    showPartState(part_number, attend_number, part_status, is_energy_full, trybean_number);
                } else if (active_status.equals("2")) {// 已结束
                    joinText.setText(R.string.already_end);
                    joinLayout.setBackgroundResource(R.color._999999);
                    joinFlagLayout.setClickable(false);
                } else {
                    showPartState(part_number, attend_number, part_status, is_energy_full, trybean_number);
                }
            } else {
                if (active_status.equals("2")) {// 已结束
                    if (is_win.equals("1")) {
                        joinText.setText(R.string.go_receive);
                        joinFlagLayout.setClickable(true);
                    } else {
                        joinText.setText(R.string.already_end);
                        joinLayout.setBackgroundResource(R.color._999999);
                        joinFlagLayout.setClickable(false);
                    }
                } else {
                    if (is_win.equals("1")) {
                        joinText.setText(R.string.go_receive);
                        joinFlagLayout.setClickable(true);
                    } else {
                        joinText.setText(R.string.already_open_win);
                        joinLayout.setBackgroundResource(R.color._999999);
                        joinFlagLayout.setClickable(false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * part_status "2" shows a gray recorded state; any other value shows the possible bean cost
     * and enables the join button.
     */
    public void showPartState(String part_number, String attend_number, String part_status, String is_energy_full, String trybean_number) {
        try {
            if (part_status.equals("2")) {// 已跟进
                joinText.setText(R.string.already_recored);
                joinLayout.setBackgroundResource(R.color._999999);
                joinFlagLayout.setClickable(false);
            } else {// 未跟进
                // A non-numeric trybean_number throws in this call, which skips the two lines
                // below and lands in this method's catch.
                showTrybeanDeduction(is_energy_full, trybean_number);
                joinText.setText(R.string.Immediately);
                joinFlagLayout.setClickable(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * is_energy_full 为 0 时显示将扣除的踹豆数
     *
     * @param is_energy_full
     * @param trybean_number
     */
    private void showTrybeanDeduction(String is_energy_full, String trybean_number) {
        if (isAutoLogin()) {
            switch (is_energy_full) {
                case "0":
                    if (Integer.parseInt(trybean_number) > 0) {
                        tryBeansLayout.setVisibility(View.VISIBLE);
                        tryBeansText.setText("-" + trybean_number);
                    }
                    break;
            }
        }
    }

    @Override
    public void onMenuItemClick(int id) {
        ProtocolDetail protocolDetail = partFragment.getProtocolDetail();

        switch (id) {
            case R.id.complaint_LinearLayout:// 投诉
                try {
                    morePopup.dismiss();
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("activity_id", protocolDetail.getData().getId());
                    bundle1.putString("complain", "2");
                    launchActivity(this, ComplaintsActivity.class, bundle1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.share_LinearLayout:// 常见问题
                morePopup.dismiss();
                Bundle bundle = null;
                try {
                    bundle = new Bundle();
                    bundle.putString("home_url", "https://api.trial.example/v1/h5/common/problem/");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                launchActivity(this, WebActivity.class, bundle);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == 11) {
                    showLoading();
                    scheduleActivity(app.getToken(), app.getAddress(), activityId);
                } else {
                    showLoading();
                    joinActivity(app.getToken(), app.getAddress(), activityId, app.getLatitude(),
                            app.getLongitude(), password);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every dialog created on this screen receives this handler, so their events arrive here by
     * message code. The platform cases read the share fields filled from activityDetail, and each
     * one registers platformListener before sharing.
     */
    Handler shareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Opens homeUrl, taken from a 20013 reply, for a result. The request code is 11
                // while the activity is announced and 12 otherwise; onActivityResult turns them
                // into a schedule or a join.
                case 78844:
                    Bundle bundle = new Bundle();
                    bundle.putString("home_url", homeUrl);
                    if (activeStatus.equals("0")) {
                        launchForResult(DetailsFragmentActivity.this, WebActivity.class, bundle, 11);
                    } else {
                        launchForResult(DetailsFragmentActivity.this, WebActivity.class, bundle, 12);
                    }
                    break;
                // Repeats the share button's steps: it fills the share fields when a detail is
                // cached and opens the share dialog again.
                case 3684:// 分享
                    try {
                        if (activityDetail != null) {
                            shareImageUrl = activityDetail.getData().getImg_little().get(0);
                            shareUrl = activityDetail.getData().getShare_url();
                            shareTitle = getResources().getString(R.string.activity_title);
                            shareText = activityDetail.getData().getName();
                        }
                        ShareDialog share_dialog = new ShareDialog(DetailsFragmentActivity.this, shareHandler);
                        share_dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2223:// 分享朋友圈
                    try {
                        // Moments shares get a title, image and url but no text body.
                        WechatMoments.ShareParams sp2 = new WechatMoments.ShareParams();
                        sp2.setShareType(Platform.SHARE_WEBPAGE);
                        sp2.setTitle(shareTitle);
                        sp2.setImageUrl(shareImageUrl);
                        sp2.setUrl(shareUrl);
                        Platform wechat = ShareSDK.getPlatform(WechatMoments.NAME);
                        if (!wechat.isClientValid()) {
                            ToastUtil.showToast(DetailsFragmentActivity.this.getApplicationContext(), "您还没有安装微信哦");
                        } else {
                            wechat.setPlatformActionListener(platformListener);
                            wechat.share(sp2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3333:// 分享给QQ好友
                    try {
                        QQ.ShareParams qq = new QQ.ShareParams();
                        qq.setShareType(Platform.SHARE_WEBPAGE);
                        qq.setTitleUrl(shareUrl);
                        qq.setTitle(shareTitle);
                        qq.setText(shareText);
                        qq.setImageUrl(shareImageUrl);
                        Platform qq_share = ShareSDK.getPlatform(QQ.NAME);
                        if (!qq_share.isClientValid()) {
                            ToastUtil.showToast(DetailsFragmentActivity.this.getApplicationContext(), "您还没有安装QQ哦");
                        } else {
                            // 先移除已有授权
                            if (qq_share.isAuthValid()) {
                                qq_share.removeAccount(true);
                            }
                            qq_share.setPlatformActionListener(platformListener);
                            qq_share.share(qq);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 11132:// 分享给微信好友
                    try {
                        Wechat.ShareParams sp1 = new Wechat.ShareParams();
                        sp1.setShareType(Platform.SHARE_WEBPAGE);
                        sp1.setTitle(shareTitle);
                        sp1.setText(shareText);
                        sp1.setImageUrl(shareImageUrl);
                        sp1.setUrl(shareUrl);
                        Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
                        if (!weixin.isClientValid()) {
                            ToastUtil.showToast(DetailsFragmentActivity.this.getApplicationContext(), "您还没有安装微信哦");
                        } else {
                            weixin.setPlatformActionListener(platformListener);
                            weixin.share(sp1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 33334:// 分享到QQ空间
                    // Unlike the cases above, this case and the next are not wrapped in a try, so
                    // an exception from them is not caught here.
                    QZone.ShareParams qzone = new QZone.ShareParams();
                    qzone.setShareType(Platform.SHARE_WEBPAGE);
                    qzone.setTitleUrl(shareUrl); // 标题的超链接
                    qzone.setTitle(shareTitle);
                    qzone.setText(shareText);
                    qzone.setImageUrl(shareImageUrl);
                    Platform QzonePlat = ShareSDK.getPlatform(QZone.NAME);
                    if (!QzonePlat.isClientValid()) {
                        ToastUtil.showToast(DetailsFragmentActivity.this.getApplicationContext(), "您还没有安装QQ空间哦");
                    } else {
                        QzonePlat.setPlatformActionListener(platformListener);
                        QzonePlat.share(qzone); // 执行图文分享
                    }
                    break;
                case 33335:// 分享到新浪微博
                    SinaWeibo.ShareParams sina = new SinaWeibo.ShareParams();
                    sina.setShareType(Platform.SHARE_WEBPAGE);
                    // The share text is the title followed directly by the url, with no separator.
                    sina.setText(shareTitle + shareUrl);
                    sina.setImageUrl(shareImageUrl);
                    Platform sinaPlat = ShareSDK.getPlatform(SinaWeibo.NAME);
                    if (!sinaPlat.isClientValid()) {
                        ToastUtil.showToast(DetailsFragmentActivity.this.getApplicationContext(), "您还没有安装新浪微博哦");
                    } else {
                        sinaPlat.setPlatformActionListener(platformListener);
                        // The account is removed and single sign-on is turned on before every
                        // share.
                        sinaPlat.removeAccount(true);
                        sinaPlat.SSOSetting(true);
                        sinaPlat.share(sina);
                    }
                    break;
                // Does the same as case 3684.
                case 788443:// 立即分享
                    try {
                        if (activityDetail != null) {
                            shareImageUrl = activityDetail.getData().getImg_little().get(0);
                            shareUrl = activityDetail.getData().getShare_url();
                            shareTitle = getResources().getString(R.string.activity_title);
                            shareText = activityDetail.getData().getName();
                        }
                        ShareDialog share_dialog = new ShareDialog(DetailsFragmentActivity.this, shareHandler);
                        share_dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case -1: {// 失败
                ToastUtil.showToast(DetailsFragmentActivity.this, "分享失败");
            }
            break;
            case 2: {// 取消
                ToastUtil.showToast(DetailsFragmentActivity.this, "分享取消");
            }
            break;
        }
        return false;
    }

    /**
     * Attached to each platform before sharing. Completion first asks the server for the share
     * reward, then sends code 1.
     */
    PlatformActionListener platformListener = new PlatformActionListener() {

        @Override
        public void onError(Platform arg0, int arg1, Throwable arg2) {
            UIHandler.sendEmptyMessage(-1, DetailsFragmentActivity.this);
            LogUtil.logInfo("info", arg2.toString());

        }

        @Override
        public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
            requestShareCallback(app.getToken());
            UIHandler.sendEmptyMessage(1, DetailsFragmentActivity.this);

        }

        @Override
        public void onCancel(Platform arg0, int arg1) {
            UIHandler.sendEmptyMessage(2, DetailsFragmentActivity.this);
        }
    };

    @Override
    public void onValue(String ss) {
        titleCenterText.setText(ss);
    }

    /**
     * 事件处理结果
     * type: 0:预约 1：立即揭晓
     */
    public void handleJoinResult(String code, final String msg, final String url, String growth_val, String trybean, String type) {
        try {
            if (code.equals("0")) {
                if (type.equals("0")) {
                    PartScheduleDialog partOrScheduleDialog = new PartScheduleDialog(this, shareHandler, "0", growth_val);
                    partOrScheduleDialog.show();
                    joinText.setText(R.string.already_appoint);
                    joinLayout.setBackgroundResource(R.color._999999);
                    joinFlagLayout.setClickable(false);
                } else {
                    try {
                        if (passwordDialog != null) {
                            passwordDialog.dismiss();
                        }
                        PartScheduleDialog partOrScheduleDialog = new PartScheduleDialog(this, shareHandler, "1", growth_val);
                        partOrScheduleDialog.show();
                        tryBeansLayout.setVisibility(View.GONE);
                        joinText.setText(R.string.already_recored);
                        joinLayout.setBackgroundResource(R.color._999999);
                        joinFlagLayout.setClickable(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reloading makes the fragment report fresh statuses through onOctoResult.
                partFragment.loadData();
            } else if (code.equals("20013")) {
                homeUrl = url;
                QrStoreDialog dalog = new QrStoreDialog(this, shareHandler);
                dalog.show();
            } else if (code.equals("20003")) {
                ToastUtil.showToast(this, msg);
                joinText.setText(R.string.already_open_win);
                joinLayout.setBackgroundResource(R.color._999999);
                partFragment.loadData();
                joinFlagLayout.setClickable(false);
            } else if (code.equals("90001")) {// 请重新登录
                launchActivity(this, LoginActivity.class);
            } else if (code.equals("20045")) {
                passwordDialog = new PayDialog(this, createPasswordView());
                passwordDialog.show();
            } else if (code.equals("20020")) {
                joinText.setText(R.string.Immediately);
                joinFlagLayout.setClickable(true);
                partFragment.loadData();
            } else if (code.equals("20037")) {// 未绑定手机
                launchActivity(this, ThirdBindPhoneActivity.class);
            } else if (code.equals("20025")) {
                ConfirmDialog dialog = new ConfirmDialog(this, "亲，您的踹豆已不足!\n赶紧分享活动赢取踹豆奖励吧！", shareHandler);
                dialog.show();
            } else if (code.equals("20046")) {
                ToastUtil.showToast(this, msg);
                PayPasswordKeyboard.getInstance(DetailsFragmentActivity.this).clear();
                password = "";
            } else {
                ToastUtil.showToast(this, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A public entry point to reload the detail fragment; it does nothing before the fragment
     * exists.
     */
    public void reloadDetail() {
        if (partFragment != null) {
            partFragment.loadData();
        }
    }

    @Override
    public void onQuadResult(String activity_id, String part_number, String win_status, String activity_status) {
        this.activityId = activity_id;
        this.partNumber = part_number;
        this.winStatus = win_status;
        this.activityStatus = activity_status;
    }

    /**
     * Puts the four values stored by onQuadResult into the reused intent, with RESULT_OK, before
     * the base class's exit().
     */
    public void finishWithResult() {
        resultIntent.putExtra("activity_id", activityId);
        resultIntent.putExtra("part_number", partNumber);
        resultIntent.putExtra("win_status", winStatus);
        resultIntent.putExtra("activity_status", activityStatus);
        setResult(RESULT_OK, resultIntent);
        exit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isSuper = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (followChanged) {
                finishWithoutResult();
            } else {
                finishWithResult();
            }
            isSuper = true;
        } else {
            isSuper = super.onKeyDown(keyCode, event);
        }
        return isSuper;
    }

    /**
     * The keyboard's root view is shown inside a PayDialog. When all digits are entered, the
     * static password is set first and startLocation then sends the join with it. Code 20046
     * clears the same keyboard instance through getInstance(this).
     */
    protected View createPasswordView() {
        return PayPasswordKeyboard.getInstance(this, new PayPasswordKeyboard.PasswordListener() {
            @Override
            public void onPasswordComplete(String mPassword) {
                password = mPassword;
                startLocation();
            }
        }).getRootView();
    }

    /*
     * 获取定位信息
     */
    private void startLocation() {
        locationClient = new AMapLocationClient(this);
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.a(true);
        locationClient.setLocationOption(option);
        locationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation != null) {
                    if (aMapLocation.c() == 0) {
                        // The coordinates are stored as strings made by string concatenation,
                        // which is how joinActivity and onActivityResult read them back.
                        app.setLatitude(aMapLocation.getLatitude() + "");
                        app.setLongitude(aMapLocation.getLongitude() + "");
                    } else {
                        app.setLatitude("");
                        app.setLongitude("");
                    }
                }
                // The join request goes out on every call of this listener, even when aMapLocation
                // is null. In that case the coordinates already stored on app are sent, and a
                // non-zero c() sends empty strings instead.
                showLoading();
                joinActivity(app.getToken(), app.getAddress(), activityId, app.getLatitude(), app.getLongitude(), password);
            }
        });
        locationClient.a();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("activity_id", activityId);
        outState.putString("part_number", partNumber);
        outState.putString("win_status", winStatus);
        outState.putString("activity_status", activityStatus);
    }


    /**
     * Used once the follow state has changed: the caller still gets RESULT_OK, but with none of
     * the four activity extras.
     */
    private void finishWithoutResult() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        exit();
    }
}
