/*
 * Fetches the user's invite code and invite count from the user invite endpoint, and lets the user
 * share an invite link through ShareSDK platforms. onCreate initialises ShareSDK, wires the views,
 * shows a loading indicator and requests the data. A successful response is stored, and it later
 * supplies the share icon and URL. Tapping share fills the share fields and opens ShareDialog with
 * shareHandler, whose message code picks the platform. Each platform's result comes back through
 * shareCallback, which posts -1, 1 or 2 to this activity's handleMessage to show a toast. The
 * friends row opens the invited-friends list.
 */
package com.cynodor.view.activity;

import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.mob.tools.utils.UIHandler;
import com.cynodor.R;
import com.cynodor.bean.ProtocolInvate;
import com.cynodor.dialog.ShareDialog;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.NetworkErrorHandler;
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

public class InviteActivity extends BaseActivity implements Handler.Callback {

    private TextView titleText;
    private ImageView backButton;
    private Button shareButton;
    private TextView myTextView;
    private TextView personNumText;
    private RelativeLayout friendsLayout;
    private TextView inviteCodeText;
    /**
     * Null until a response with code "0" arrives; the share click reads the icon and invite URL
     * from it.
     */
    private ProtocolInvate inviteData;
    /**
     * The four share fields are filled when share is tapped and inviteData is present, and
     * shareHandler reads them when a platform is picked.
     */
    private String shareTitle;
    private String shareText;
    private String shareUrl;
    private String shareIcon;
    private DDApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_page);
        app = (DDApplication) getApplication();
        // ShareSDK is initialised here, before shareHandler looks up any platform.
        ShareSDK.initSDK(this);
        initViews();
        // The loading indicator is shown before the request; both the response and error paths
        // dismiss it.
        showLoading();
        loadInviteInfo(app.getToken());
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_center);
        myTextView = (TextView) findViewById(R.id.my_text);
        personNumText = (TextView) findViewById(R.id.person_num);
        inviteCodeText = (TextView) findViewById(R.id.invate_code);
        // Paint.setFlags replaces every paint flag with underline alone, so antialiasing is turned
        // back on right after.
        myTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        myTextView.getPaint().setAntiAlias(true);
        personNumText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        personNumText.getPaint().setAntiAlias(true);
        shareButton = (Button) findViewById(R.id.share_link);
        titleText.setText(R.string.invilicate_friends);
        friendsLayout = (RelativeLayout) findViewById(R.id.friends_link);
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(clickListener);
        friendsLayout.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
    }

    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    exit();
                    break;
                case R.id.share_link:
                    try {
                        // The dialog opens even when inviteData is null; the share fields then
                        // keep whatever they held before.
                        if (inviteData != null) {
                            shareIcon = inviteData.getData().getCynodor_icon();
                            shareUrl = inviteData.getData().getInvite_url();
                            // The title and subtitle come from string resources, while the icon
                            // and URL come from the server response.
                            shareTitle = getResources().getString(R.string.invate_title);
                            shareText = getResources().getString(R.string.invate_subtitle);
                        }
                        // ShareDialog is handed shareHandler, and the message codes it sends are
                        // dispatched in that handler's handleMessage.
                        ShareDialog share_dialog = new ShareDialog(InviteActivity.this, shareHandler);
                        share_dialog.show();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.friends_link:
                    showActivity(InviteActivity.this, InvateFriendsListActivity.class);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each case builds web-page share params from the four share fields, checks with isClientValid
     * that the platform's app is installed, and shows a toast if it is not. Otherwise it sets
     * shareCallback and shares. Codes not listed here are ignored.
     */
    Handler shareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11132: // 分享给朋友
                    try {
                        Wechat.ShareParams sp1 = new Wechat.ShareParams();
                        // SHARE_WEBPAGE sends a link card whose target is shareUrl.
                        sp1.setShareType(cn.sharesdk.framework.Platform.SHARE_WEBPAGE);
                        sp1.setTitle(shareTitle);
                        sp1.setText(shareText);
                        sp1.setImageUrl(shareIcon);
                        sp1.setUrl(shareUrl);
                        Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
                        if (!weixin.isClientValid()) {
                            ToastUtil.showToast(getApplicationContext(), "您还没有安装微信哦");
                        } else {
                            weixin.setPlatformActionListener(shareCallback);
                            weixin.share(sp1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2223: // 分享给朋友圈
                    try {
                        // The Moments share sets a title, image and URL but no text.
                        WechatMoments.ShareParams sp2 = new WechatMoments.ShareParams();
                        sp2.setShareType(cn.sharesdk.framework.Platform.SHARE_WEBPAGE);
                        sp2.setTitle(shareTitle);
                        sp2.setImageUrl(shareIcon);
                        sp2.setUrl(shareUrl);
                        Platform wechat = ShareSDK.getPlatform(WechatMoments.NAME);
                        if (!wechat.isClientValid()) {
                            ToastUtil.showToast(getApplicationContext(), "您还没有安装微信哦");
                        } else {
                            wechat.setPlatformActionListener(shareCallback);
                            wechat.share(sp2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3333: // 分享给QQ好友
                    try {
                        QQ.ShareParams qq = new QQ.ShareParams();
                        qq.setShareType(cn.sharesdk.framework.Platform.SHARE_WEBPAGE);
                        // The QQ platforms take the link through setTitleUrl rather than setUrl.
                        qq.setTitleUrl(shareUrl); // 标题的超链接
                        qq.setTitle(shareTitle);
                        qq.setText(shareText);
                        qq.setImageUrl(shareIcon);
                        Platform qq_share = ShareSDK.getPlatform(QQ.NAME);
                        if (!qq_share.isClientValid()) {
                            ToastUtil.showToast(getApplicationContext(), "您还没有安装QQ哦");
                        } else {
                            // If a QQ authorization is already valid, it is removed before the
                            // share starts.
                            if (qq_share.isAuthValid()) qq_share.removeAccount(true);
                            qq_share.setPlatformActionListener(shareCallback);
                            qq_share.share(qq);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 33334: // 分享给QQ空间
                    QZone.ShareParams qzone = new QZone.ShareParams();
                    qzone.setShareType(cn.sharesdk.framework.Platform.SHARE_WEBPAGE);
                    qzone.setTitleUrl(shareUrl); // 标题的超链接
                    qzone.setTitle(shareTitle);
                    qzone.setText(shareText);
                    qzone.setImageUrl(shareIcon);
                    Platform QzonePlat = ShareSDK.getPlatform(QZone.NAME);
                    if (!QzonePlat.isClientValid()) {
                        ToastUtil.showToast(getApplicationContext(), "您还没有安装QQ空间哦");
                    } else {
                        QzonePlat.setPlatformActionListener(shareCallback);
                        QzonePlat.share(qzone);
                    }
                    break;
                case 33335: // 分享到新浪
                    SinaWeibo.ShareParams sina = new SinaWeibo.ShareParams();
                    sina.setShareType(cn.sharesdk.framework.Platform.SHARE_WEBPAGE);
                    // Weibo gets no separate title or URL fields, so the link is appended directly
                    // to the title in the post text.
                    sina.setText(shareTitle + shareUrl);
                    sina.setImageUrl(shareIcon);
                    Platform sinaPlat = ShareSDK.getPlatform(SinaWeibo.NAME);
                    if (!sinaPlat.isClientValid()) {
                        ToastUtil.showToast(getApplicationContext(), "您还没有安装新浪微博哦");
                    } else {
                        sinaPlat.setPlatformActionListener(shareCallback);
                        sinaPlat.share(sina);
                    }
                    break;
            }
        }
    };

    //添加分享回调
    PlatformActionListener shareCallback = new PlatformActionListener() {

        // Each callback only posts a code to this activity through UIHandler, and the toast is
        // chosen in handleMessage: -1 for an error, 1 for completion, 2 for a cancel.
        @Override
        public void onError(Platform arg0, int arg1, Throwable arg2) {
            UIHandler.sendEmptyMessage(-1, InviteActivity.this);
        }

        @Override
        public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
            UIHandler.sendEmptyMessage(1, InviteActivity.this);

        }

        @Override
        public void onCancel(Platform arg0, int arg1) {
            UIHandler.sendEmptyMessage(2, InviteActivity.this);
        }
    };

    /**
     * Posts only the token, signed by RequestSigner, as a text/plain body tagged with this
     * activity, and parses the reply into ProtocolInvate.
     */
    private void loadInviteInfo(String token) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        OkHttpUtils.postString().tag(this)
                .url("https://api.service.example/v1/user/invite/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params)).build()
                .execute(new FastCallback(new GsonSerializer()) {

                    @Override
                    public void onResponse(Object o, int id) {
                        handleResponse((ProtocolInvate) o, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), InviteActivity.this);
                    }

                    public void handleResponse(ProtocolInvate response, int id) {
                        dismissLoading();
                        // Only code "0" updates the screen. Otherwise the text views keep their
                        // layout values and inviteData stays null, so sharing has no server icon
                        // or URL.
                        if (response != null && response.getCode().equals("0")) {
                            InviteActivity.this.inviteData = response;
                            inviteCodeText.setText(response.getData().getInvite_code());
                            // invate_person_num is a format pattern, and the invite count from the
                            // response is substituted into its placeholder.
                            personNumText.setText(String.format(getResources().getString(R.string.invate_person_num), response.getData().getInvite_num()));
                        }
                    }
                });
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case -1:
                ToastUtil.showToast(this,"分享失败");
                break;
            case 1:
                ToastUtil.showToast(this,"分享成功");
                break;
            case 2:
                ToastUtil.showToast(this,"分享取消");
                break;
        }
        return false;
    }
}
