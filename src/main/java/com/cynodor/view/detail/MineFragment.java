/*
 * Builds the signed-in user's profile screen: a pull-to-zoom scroll view holding a header and a
 * content list, with tappable entries that open further activities, most of them only when a user
 * is signed in. When the view is first built, shown again or resumed while visible, the header
 * switches between the login prompt and the user block. When signed in, the token is posted to the
 * user-info endpoint. A successful reply fills the header and counters through bindUserInfo, then
 * 50 ms later requests message counts, which are stored through MessageCountDao before the home
 * activity is asked to refresh badges. The home activity calls back into onEvent, which redraws
 * three badges from the stored counts, and onPause cancels requests tagged with this fragment.
 */
package com.cynodor.view.detail;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.badgeview.BGABadgeImageView;
import cn.bingoogolapple.badgeview.BGABadgeTextView;

import com.bumptech.glide.Glide;
import com.cynodor.R;
import com.cynodor.account.MessageCountDao;
import com.cynodor.account.MessageDao;
import com.cynodor.bean.MessageBean;
import com.cynodor.bean.ProtocolMessageCount;
import com.cynodor.bean.ProtocolMine;
import com.cynodor.request.RequestSigner;
import com.cynodor.callback.EmptyCallback;
import com.cynodor.network.DensityUtils;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.StringUtils;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.ActivityRegistry;
import com.cynodor.view.BaseFragment;
import com.cynodor.view.DDApplication;
import com.cynodor.view.activity.CollectionActivity;
import com.cynodor.view.activity.ConcernedStoreActivity;
import com.cynodor.view.activity.InviteActivity;
import com.cynodor.view.activity.LoginActivity;
import com.cynodor.view.activity.MessageCenterActivity;
import com.cynodor.view.activity.MineBaskActivity;
import com.cynodor.view.activity.MyAppointFragmentActivity;
import com.cynodor.view.activity.PartFragmentActivity;
import com.cynodor.view.activity.PersonalDataActivity;
import com.cynodor.view.activity.SettingActivity;
import com.cynodor.view.activity.WebActivity;
import com.cynodor.view.activity.WinOrderFragmentActivity;
import com.cynodor.view.widget.CircleImageView;
import com.cynodor.view.widget.pulltozoomview.PullToZoomScrollViewEx;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * Serves as the click handler for every view bound in bindClickListeners and as the EmptyCallback
 * the home activity notifies; the view tree is built once and kept in rootView across view
 * recreations.
 */
public class MineFragment extends BaseFragment implements View.OnClickListener, EmptyCallback {
    /**
     * All three are inflated once in onCreateView; headerView and contentView are separate
     * inflations handed to the scroll view, and initViews looks some views up in them directly
     * instead of in rootView.
     */
    private View rootView, contentView, headerView;
    private CircleImageView headImage;
    private TextView nameText;
    private ImageView nameImage;
    private TextView beanText, footText, energyText, collectionText, connerText;
    private BGABadgeTextView winBadge, baskBadge;
    private LinearLayout loginLayout, collectionLayout, connerLayout;
    private RelativeLayout recordLayout, appointLayout, winningLayout,
            sunLayout, settingLayout, titleImageLayout, titleLayout, titleTextLayout,
            inviteLayout;
    private DDApplication app;
    /**
     * Set from the last user-info reply with code "0" and passed as a serializable extra to
     * PersonalDataActivity; null until such a reply arrives.
     */
    private ProtocolMine.User user;
    private PullToZoomScrollViewEx scrollView;
    /**
     * Read from the default display on every onCreateView call, but the width is applied to the
     * zoom header only on the first call, when the scroll view is configured.
     */
    private int screenWidth, screenHeight;

    private FrameLayout messageLayout;
    private BGABadgeImageView messageBadgeImage;
    private ImageView messageImage;

    private MessageCountDao messageHelper;
    private MessageDao dataHelper;

    private String phone = "";

    /**
     * Sent as type_info in the message-count request; resetTypeInfo fills it with keys "1" to "5"
     * before each send.
     */
    private Map<String, String> typeInfo = new HashMap<String, String>();

    /**
     * Starts true, is cleared by any non-null user-info reply and is set again on a request error
     * while signed in; messageCountLoaded becomes true only on a message-count reply with code "0"
     * and false on a network error.
     */
    private boolean userInfoFailed = true;
    private boolean messageCountLoaded = false;

    /**
     * Its handleMessage does nothing; it is used only to post the delayed message-count request,
     * on the looper of the thread that constructed the fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Builds the view tree only on the first call and reuses it afterwards; a cached rootView may
     * still be attached to the previous container, so it is detached before being returned,
     * because a view that has a parent cannot be added to another one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getActivity() != null) {

            WindowManager wm = getActivity().getWindowManager();
            //返回当前屏幕对象
            Display display = wm.getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
        // First creation: inflate the pieces, wire them into the zoom scroll view, create the
        // DAOs, then find views, attach listeners and apply the login state in that order, since
        // both later steps need the fields set by initViews.
        if (rootView == null) {
            app = (DDApplication) getActivity().getApplication();
            rootView = inflater.inflate(R.layout.fragment_mine, null);
            contentView = LayoutInflater.from(getActivity()).inflate(R.layout.mine_contview, null, false);
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.mine_header, null, false);
            View zoomView = LayoutInflater.from(getActivity()).inflate(R.layout.zoomview, null, false);
            scrollView = (PullToZoomScrollViewEx) rootView.findViewById(R.id.personalcenter_scrollview);
            scrollView.setParallax(false);
            scrollView.setZoomView(zoomView);
            scrollView.setHeaderView(headerView);
            scrollView.setScrollContentView(contentView);
            // The header spans the full screen width with a fixed height of 155 dp converted to
            // pixels; on a 3x density screen that is 465 px.
            scrollView.setHeaderSize(screenWidth, DensityUtils.dp2px(getActivity(), 155.0F));
            messageHelper = new MessageCountDao();
            dataHelper = new MessageDao();
            initViews();
            bindClickListeners();
            refreshLoginState();
        }
        // A fragment re-entering onCreateView gets the same rootView, which would still belong to
        // the old container without this removal.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Signed out: default head image and login prompt. Signed in: hide the prompt, show the name
     * block and fetch fresh user data with the stored token; the text fields change only when that
     * request answers.
     */
    private void refreshLoginState() {
        if (!isAutoLogin()) {
            Glide.with(getActivity()).load(R.mipmap.head_icon).into(headImage);
            loginLayout.setVisibility(View.VISIBLE);
            titleTextLayout.setVisibility(View.GONE);
        } else {
            loginLayout.setVisibility(View.GONE);
            titleTextLayout.setVisibility(View.VISIBLE);
            loadUserInfo(app.getToken());
        }
    }

    /**
     * Overwrites rather than clears, so the map holds the same five keys, each with an empty
     * value, before each message-count request.
     */
    private void resetTypeInfo() {
        typeInfo.put("1", "");
        typeInfo.put("2", "");
        typeInfo.put("3", "");
        typeInfo.put("4", "");
        typeInfo.put("5", "");
    }

    /**
     * Fragments switched with show and hide are not resumed again, so becoming visible triggers
     * the same login-state refresh here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshLoginState();
        }
    }

    /**
     * Acts only while the fragment is visible; signed out, the collection and follow counters are
     * zeroed as well as the header being reset, and any exception from these steps is printed and
     * swallowed.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (isVisible()) {
                if (!isAutoLogin()) {
                    collectionText.setText("0");
                    connerText.setText("0");
                    loginLayout.setVisibility(View.VISIBLE);
                    titleTextLayout.setVisibility(View.GONE);
                    Glide.with(getActivity()).load(R.mipmap.head_icon).into(headImage);
                } else {
                    loginLayout.setVisibility(View.GONE);
                    titleTextLayout.setVisibility(View.VISIBLE);
                }

                if (isAutoLogin()) {
                    loadUserInfo(app.getToken());
                    // The "Login" preference entry is removed right after the asynchronous request
                    // is queued, not after it succeeds.
                    LoginPrefs.remove(getActivity(), "Login");
                }
                // Asks the home activity to refresh its message badge on every visible resume,
                // signed in or not.
                ActivityRegistry.getInstance().getHomeActivity().refreshMessageBadge();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every view here routes to onClick, which dispatches on view id; a view added here needs a
     * matching case there, or the default branch ignores its taps.
     */
    private void bindClickListeners() {
        nameImage.setOnClickListener(this);
        messageLayout.setOnClickListener(this);
        recordLayout.setOnClickListener(this);
        appointLayout.setOnClickListener(this);
        winningLayout.setOnClickListener(this);
        sunLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        nameImage.setOnClickListener(this);
        titleLayout.setOnClickListener(this);
        messageBadgeImage.setOnClickListener(this);
        connerLayout.setOnClickListener(this);
        collectionLayout.setOnClickListener(this);

        footText.setOnClickListener(this);
        beanText.setOnClickListener(this);
        energyText.setOnClickListener(this);

        inviteLayout.setOnClickListener(this);
    }

    /**
     * Registers this fragment with the home activity first so that onEvent can be delivered, then
     * finds every view; the lookups need the layouts already inflated into rootView, headerView
     * and contentView.
     */
    private void initViews() {

        ActivityRegistry.getInstance().getHomeActivity().registerMessageListener(this);

        messageBadgeImage = (BGABadgeImageView) rootView.findViewById(R.id.landed_title_message);
        headImage = (CircleImageView) rootView.findViewById(R.id.landed_head_image);
        // A 0.8 dp border is converted to pixels for the current density before being set.
        headImage.setBorderWidth(DensityUtils.dp2px(getActivity(), (float) 0.8));
        Glide.with(getActivity()).load(R.mipmap.head_icon).dontAnimate().into(headImage);
        nameText = (TextView) rootView.findViewById(R.id.landed_title_text_name);
        nameImage = (ImageView) rootView.findViewById(R.id.landed_title_text_name_img);
        messageImage = (ImageView) rootView.findViewById(R.id.message_image);

        messageLayout = (FrameLayout) rootView.findViewById(R.id.messgae_layout);

        footText = (TextView) rootView.findViewById(R.id.landed_title_text_foot);
        beanText = (TextView) rootView.findViewById(R.id.landed_title_text_bean);
        energyText = (TextView) rootView.findViewById(R.id.landed_title_text_energy);

        collectionText = (TextView) contentView.findViewById(R.id.collection_text);
        connerText = (TextView) contentView.findViewById(R.id.conner_text);

        baskBadge = (BGABadgeTextView) contentView.findViewById(R.id.bask_text);
        winBadge = (BGABadgeTextView) contentView.findViewById(R.id.text);

        recordLayout = (RelativeLayout) rootView.findViewById(R.id.landed_recore_layout);
        titleTextLayout = (RelativeLayout) headerView.findViewById(R.id.landed_title_text_layout);
        loginLayout = (LinearLayout) headerView.findViewById(R.id.login_or_regist_layout);

        appointLayout = (RelativeLayout) rootView.findViewById(R.id.landed_make_an_appointment_layout);
        winningLayout = (RelativeLayout) rootView.findViewById(R.id.landed_winning_record_layout);
        sunLayout = (RelativeLayout) rootView.findViewById(R.id.landed_the_sun_layout);
        titleLayout = (RelativeLayout) rootView.findViewById(R.id.landed_title_layout);
        settingLayout = (RelativeLayout) rootView.findViewById(R.id.landed_setting_layout);
        titleImageLayout = (RelativeLayout) rootView.findViewById(R.id.landed_title_image_layout);
        inviteLayout = (RelativeLayout) contentView.findViewById(R.id.invilicate_relativelayout);


        connerLayout = (LinearLayout) rootView.findViewById(R.id.conner_ll);
        collectionLayout = (LinearLayout) rootView.findViewById(R.id.collection_11);
    }

    /**
     * Works from counts stored locally by MessageCountDao for the current uid, without a network
     * call. The message icon shows the unread number when the status stored for type "0" is "1", a
     * plain dot otherwise, and nothing when the unread count is zero; for example, 3 unread
     * messages with status "1" show "3". Type "7" drives the winning badge and "6" the bask badge,
     * each shown as a dot when its stored count parses above zero.
     */
    private void refreshBadges() {
        try {
            if (!isAutoLogin()) {
                messageBadgeImage.hiddenBadge();
                winBadge.hiddenBadge();
                baskBadge.hiddenBadge();
            } else {
                MessageBean winBean = messageHelper.getMessageCount(getActivity(), "7", app.getUid());
                MessageBean baskBean = messageHelper.getMessageCount(getActivity(), "6", app.getUid());
                int unReadMessage = messageHelper.getUnreadCount(getActivity(), app.getUid());
                // 更改红点
                String status = messageHelper.getStatus(getActivity(), "0", app.getUid());
                if (unReadMessage > 0) {
                    if (status.equals("1")) {
                        messageBadgeImage.showTextBadge(unReadMessage + "");
                    } else {
                        messageBadgeImage.showCirclePointBadge();
                    }
                } else {
                    messageBadgeImage.hiddenBadge();
                }
                // A null count hides the badge; a non-numeric count throws NumberFormatException,
                // which the outer catch prints, leaving the badges after it unchanged.
                if (winBean.getCount() != null) {
                    if (Integer.parseInt(winBean.getCount()) > 0) {
                        winBadge.showCirclePointBadge();
                    } else {
                        winBadge.hiddenBadge();
                    }
                } else {
                    winBadge.hiddenBadge();
                }
                if (baskBean.getCount() != null) {
                    if (Integer.parseInt(baskBean.getCount()) > 0) {
                        baskBadge.showCirclePointBadge();
                    } else {
                        baskBadge.hiddenBadge();
                    }
                } else {
                    baskBadge.hiddenBadge();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Most entries open their screen only when signed in and otherwise fall back to openLogin; the
     * settings entry opens regardless of login state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.conner_ll:
                if (isAutoLogin())
                    launchActivity(getActivity(), ConcernedStoreActivity.class);
                else {
                    openLogin();

                }
                break;
            case R.id.collection_11:
                if (isAutoLogin())
                    launchActivity(getActivity(), CollectionActivity.class);
                else {
                    openLogin();

                }
                break;
            case R.id.landed_recore_layout:
                if (isAutoLogin())
                    launchActivity(getActivity(), PartFragmentActivity.class);
                else {
                    openLogin();

                }
                break;
            case R.id.landed_make_an_appointment_layout:
                if (isAutoLogin())
                    launchActivity(getActivity(), MyAppointFragmentActivity.class);
                else {
                    openLogin();

                }
                break;

            // Opening the winning records first hides its dot and stores a zero count for type
            // "7", so refreshBadges will not show the dot again until new counts are stored; the
            // home badge is refreshed before the activity starts.
            case R.id.landed_winning_record_layout:
                if (isAutoLogin()) {
                    winBadge.hiddenBadge();
                    messageHelper.updateCount(getActivity(), "7", "0", app.getUid());
                    ActivityRegistry.getInstance().getHomeActivity().refreshMessageBadge();
                    launchActivity(getActivity(), WinOrderFragmentActivity.class);
                } else {
                    openLogin();

                }
                break;
            // Same sequence as the winning entry, applied to the bask badge and type "6".
            case R.id.landed_the_sun_layout:
                if (isAutoLogin()) {
                    baskBadge.hiddenBadge();
                    messageHelper.updateCount(getActivity(), "6", "0", app.getUid());
                    ActivityRegistry.getInstance().getHomeActivity().refreshMessageBadge();
                    launchActivity(getActivity(), MineBaskActivity.class);
                } else {
                    openLogin();
                }
                break;
            case R.id.invilicate_relativelayout:
                if (isAutoLogin())
                    launchActivity(getActivity(), InviteActivity.class);
                else {
                    openLogin();
                }
                break;
            case R.id.landed_setting_layout:
                launchActivity(getActivity(), SettingActivity.class);
                break;
            case R.id.messgae_layout:
                if (isAutoLogin())
                    launchActivity(getActivity(), MessageCenterActivity.class);
                else {
                    openLogin();

                }
                break;
            case R.id.landed_title_message:
                if (isAutoLogin()) {
                    launchActivity(getActivity(), MessageCenterActivity.class);
                } else {
                    openLogin();
                }
                break;
            // Both the title block and the name icon pass the last loaded user object, which is
            // still null if no user-info reply has been bound.
            case R.id.landed_title_layout:
                if (isAutoLogin()) {
                    Bundle mBundle1 = new Bundle();
                    mBundle1.putSerializable("user", user);
                    launchActivity(getActivity(), PersonalDataActivity.class, mBundle1);
                } else {
                    openLogin();
                }
                break;
            case R.id.landed_title_text_name_img:
                if (isAutoLogin()) {
                    Bundle mBundle = new Bundle();
                    mBundle.putSerializable("user", user);
                    launchActivity(getActivity(), PersonalDataActivity.class, mBundle);
                } else {
                    openLogin();
                }
                break;
            // Each of the three header counters opens WebActivity with a fixed page address in the
            // "home_url" extra.
            case R.id.landed_title_text_foot:
                if (isAutoLogin()) {
                    Bundle Bundle = new Bundle();
                    String url = "https://api.app.example/v1/h5/level/explain/";
                    Bundle.putString("home_url", url);
                    launchActivity(getActivity(), WebActivity.class, Bundle);
                } else {
                    openLogin();
                }
                break;
            case R.id.landed_title_text_bean:
                if (isAutoLogin()) {
                    Bundle Bundle = new Bundle();
                    String url = "https://api.app.example/v1/h5/user/beans";
                    Bundle.putString("home_url", url);
                    launchActivity(getActivity(), WebActivity.class, Bundle);
                } else {
                    openLogin();
                }
                break;
            case R.id.landed_title_text_energy:
                if (isAutoLogin()) {
                    Bundle Bundle = new Bundle();
                    String url = "https://api.app.example/v1/h5/user/energy/";
                    Bundle.putString("home_url", url);
                    launchActivity(getActivity(), WebActivity.class, Bundle);
                } else {
                    openLogin();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Posts the token as a body signed by RequestSigner and sent as plain text; the tag lets
     * onPause cancel the request. Replies go to onUserInfo, and on an error while still signed in
     * the header is filled from values cached in the application.
     */
    private void loadUserInfo(String token) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        OkHttpUtils
                .postString()
                .tag(this)
                .url("https://api.app.example/v1/user/info")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(getActivity(), params))
                .build()
                .execute(new FastCallback<ProtocolMine>(new GsonSerializer()) {

                    @Override
                    public void onResponse(ProtocolMine response, int id) {
                        onUserInfo(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (isAutoLogin()) {
                            userInfoFailed = true;
                            refreshLoginStateFailed();
                        }
                    }

                    // Any non-null reply shows its message as a toast and clears userInfoFailed,
                    // even when the code is not "0". Only code "0" binds the data, keeps the user
                    // and phone, and schedules the message-count request 50 ms later with a
                    // freshly reset type map; an exception while binding skips that scheduling.
                    public void onUserInfo(ProtocolMine response, int id) {
                        if (response != null) {
                            ToastUtil.showToast(getActivity(),
                                    response.getMsg());
                            userInfoFailed = false;
                            if (response.getCode().equals("0")) {
                                try {
                                    bindUserInfo(response);
                                    user = response.data;
                                    phone = response.getData().getPhone();
                                    handler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            resetTypeInfo();
                                            loadMessageCount(typeInfo, app.getToken());
                                        }
                                    }, 50);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Fallback after a failed user-info request: the head image and nickname come from the
     * application's cached values, the bean, energy, collection and follow counters show zero, and
     * the level text is fixed.
     */
    @SuppressWarnings("deprecation")
    private void refreshLoginStateFailed() {
        try {
            Glide.with(getActivity()).load(app.getHeadLittle())
                    .dontAnimate()
                    .placeholder(R.mipmap.head_icon).into(headImage);
            nameText.setText(app.getNickName());
            beanText.setText(String.format(
                    getResources().getString(R.string.mLandedTitleBeanTV), "0"));
            footText.setText("铁脚1");
            energyText.setText(String.format(
                    getResources().getString(R.string.mLandedTitleEnergyTV), "0"));
            collectionText.setText("0");
            connerText.setText("0");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the token together with the type map. On code "0" the returned counts are written to
     * the local store for the current uid and the home activity is asked to refresh badges, which
     * is how stored values reach refreshBadges; a network error only sets messageCountLoaded to
     * false.
     */
    private void loadMessageCount(Map<String, String> map, String token) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("type_info", map);
        OkHttpUtils.postString().tag(this).url("https://api.app.example/v1/message/num/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(getActivity(), params)).build()
                .execute(new FastCallback<ProtocolMessageCount>(new GsonSerializer()) {

                    @Override
                    public void onResponse(ProtocolMessageCount response, int id) {
                        onMessageCount(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        messageCountLoaded = false;
                    }

                    public void onMessageCount(ProtocolMessageCount response, int id) {
                        if (response != null) {
                            ToastUtil.showToast(getActivity(),
                                    response.getMsg());
                            if (response.getCode().equals("0")) {
                                try {
                                    messageCountLoaded = true;

                                    MessageCountDao.updateCounts(MineFragment.this.getActivity(), response.getData(),
                                            app.getUid());
                                    ActivityRegistry.getInstance().getHomeActivity().refreshMessageBadge();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Fills the header from the reply: bean and energy values go through format strings, the level
     * text is a leading space, the level name and then the level, and the collect and follow sizes
     * are shown as given. A null data object throws, which onUserInfo catches.
     */
    @SuppressWarnings("deprecation")
    private void bindUserInfo(ProtocolMine response) {
        Glide.with(getActivity()).load(response.getData().getHead_little())
                .dontAnimate()
                .placeholder(R.mipmap.head_icon).into(headImage);
        nameText.setText(StringUtils.normalize(response.getData().getNick_name()));
        beanText.setText(String.format(
                getResources().getString(R.string.mLandedTitleBeanTV), response.getData().getTrybean_number()));
        footText.setText(" " + response.getData().getLevel_name() + response.getData().getLevel());
        energyText.setText(String.format(
                getResources().getString(R.string.mLandedTitleEnergyTV), response.getData().getEnergy_val()));
        collectionText.setText(response.getData().getCollect_size());
        connerText.setText(response.getData().getFollow_size());

    }

    /**
     * Cancels any requests still pending under this fragment's tag before pausing; onResume starts
     * a new user-info request when the fragment is shown again.
     */
    @Override
    public void onPause() {
        OkHttpUtils.getInstance().cancelTag(this);
        super.onPause();
    }

    /**
     * Called by the home activity this fragment registered with in initViews; redraws the badges
     * from the locally stored counts.
     */
    @Override
    public void onEvent() {
        refreshBadges();
    }

    /**
     * Starts the login screen and replaces the default transition with the fragment's own enter
     * animation; it needs the fragment attached, since getActivity() is dereferenced.
     */
    public void openLogin() {
        launchActivity(getActivity(), LoginActivity.class);
        getActivity().overridePendingTransition(R.anim.in_to_top, R.anim.to_static);
    }

}
