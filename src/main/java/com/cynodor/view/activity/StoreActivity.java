/*
 * Shows one shop's page: a header with the shop's image, name, follower count, address, notice and
 * certification tags, above a four-tab pager of shop fragments. onCreate reads shop_id, builds the
 * views and tabs, then posts a signed request whose reply fills the header and the shared
 * protocolStoreInfo. Follow, contact, share, complaint and navigation actions all read
 * protocolStoreInfo, so each one does nothing or falls back until that reply has arrived. Sharing
 * goes from ShareDialog through shareHandler to a ShareSDK platform, and the result comes back to
 * handleMessage. Leaving by back or the back button returns RESULT_OK only when the follow state
 * changed.
 */
package com.cynodor.view.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import com.bumptech.glide.Glide;
import com.mob.tools.utils.UIHandler;
import com.cynodor.R;
import com.cynodor.adapter.ShopAuthAdapter;
import com.cynodor.bean.ProtocolResultMsg;
import com.cynodor.bean.ProtocolShare_Callback;
import com.cynodor.bean.ProtocolStoreDetail;
import com.cynodor.bean.ProtocolStoreInfo;
import com.cynodor.dialog.NormalDialog;
import com.cynodor.dialog.ShareCallbackDialog;
import com.cynodor.dialog.ShareDialog;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.DensityUtils;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.MapNavigator;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.scrollablelayout.ui.base.ScrollableChild;
import com.cynodor.scrollablelayout.scrollablelayoutlib.ScrollableLayout;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.TextUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.BaseFragmentActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.shopactivity.ShopAllFragment;
import com.cynodor.view.shopactivity.ShopEndFragment;
import com.cynodor.view.shopactivity.ShopOnlineFragment;
import com.cynodor.view.shopactivity.ShopRunningFragment;
import com.cynodor.view.widget.ClickDebounceListener;
import com.cynodor.view.widget.DetailsPopupWindow;
import com.cynodor.view.widget.MarqueeTextView;
import com.cynodor.view.widget.flaglayout.FlowTagLayout;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.a_2;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * Implements Handler.Callback for share result toasts, View.OnClickListener for tab headers, and
 * the popup menu's item callback.
 */
public class StoreActivity extends BaseFragmentActivity implements
		Handler.Callback, View.OnClickListener, DetailsPopupWindow.OnMenuClickListener {
	private ScrollableLayout scrollableLayout;
	private HorizontalScrollView horizontalScrollView;
	private LinearLayout tab_LinearLayout;
	/**
	 * One label per tab, filled by setupTabs in tabNameIds order; selectTab toggles their selected
	 * state.
	 */
	private TextView[] tabsNames;
	private int screenWidth;
	private ViewPager viewPager;
	/**
	 * Index of the highlighted tab; it starts at 0, which matches the first selectTab(0).
	 */
	private int selectPosition;
	private View rootView;
	private TextView title_center, store_name, fans_num, address;
	private ImageView gaosi, store_image, back, title_right, share;
	private DetailsPopupWindow menuWindow;;
	private DDApplication app;

	private LinearLayout contact_layout, conner_layout, store_Layout, address_Layout;
	private MarqueeTextView marquee_tv;
	private String shop_id;
	private CheckBox conner_image;
	/**
	 * Local follower count, parsed from the server reply and then adjusted by ±1 on each
	 * successful follow or unfollow, so the number changes without a reload.
	 */
	private int fans_num_int;
	private ShopAuthAdapter adapter;
	private ArrayList<Fragment> fragments = new ArrayList<>();
	private FlowTagLayout mFlowTagLayout;
	private ProtocolStoreInfo protocolStoreInfo;
	/**
	 * The four share fields are filled only by the share button, and only once store info has
	 * loaded; until then the share cases in shareHandler pass nulls.
	 */
	private String shareImageUrl;
	private String shareShareText;
	private String shareUrl;
	private String shop_name;
	/**
	 * Set after any successful follow change; the back paths then use it to choose between
	 * finishWithResult and a plain exit.
	 */
	private boolean favourite_changed = false;
	/**
	 * Same order as tabNameIds, so index i links a tab label, its fragment and its scroll target.
	 */
	final ArrayList<ScrollableChild> mHelperItems = new ArrayList<ScrollableChild>();
	private ShopAllFragment shopAllFragment = ShopAllFragment.newInstance();
	private ShopOnlineFragment shopOnlineFragment = ShopOnlineFragment
			.newInstance();
	private ShopRunningFragment shopRunningFragment = ShopRunningFragment
			.newInstance();
	private ShopEndFragment shopEndFragment = ShopEndFragment.newInstance();
	private TextView followText;
	/**
	 * Backing list for ShopAuthAdapter; it is cleared and refilled in place so the adapter keeps
	 * the same list reference.
	 */
	private List<ProtocolStoreDetail.Data.ShopAuth> data = new ArrayList<ProtocolStoreDetail.Data.ShopAuth>();
	final int[] tabNameIds = { R.string.purchase_more, R.string.online,
			R.string.running, R.string.store_end};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in rootView because initViews and setupLayout look up some views through it.
		rootView = LayoutInflater.from(this).inflate(R.layout.store, null);
		setContentView(rootView);
		Bundle bundle = getIntent().getExtras();
		// With no extras shop_id stays null, and that null is what the fragments and requests
		// receive.
		if (null != bundle)
			shop_id = bundle.getString("shop_id", "");
		app = ((DDApplication) getApplication());
		// Must run before setupLayout, because setupTabs uses viewPager and scrollableLayout found
		// here, and before loadStoreInfo, whose reply writes into these views.
		initViews();
		// ShareSDK is initialised here so the platforms are ready before any share case in
		// shareHandler runs.
		ShareSDK.initSDK(this);
		setupLayout(rootView);
		loadStoreInfo(app.getToken(), shop_id);
	}

	// 初始化控件并设置点击监听
	private void initViews() {
		mFlowTagLayout = (FlowTagLayout) findViewById(R.id.single_click_flow_layout);
		title_center = (TextView) findViewById(R.id.title_center);
		title_right = (ImageView) rootView.findViewById(R.id.title_right);
		gaosi = (ImageView) findViewById(R.id.gaosi);
		store_image = (ImageView) findViewById(R.id.store_image);
		conner_image = (CheckBox) rootView.findViewById(R.id.conner_image);
		followText = (TextView) rootView.findViewById(R.id.coner_text);
		back = (ImageView) findViewById(R.id.back);
		share = (ImageView) rootView.findViewById(R.id.share);
		store_name = (TextView) findViewById(R.id.store_name);
		fans_num = (TextView) findViewById(R.id.fans_num);
		address = (TextView) findViewById(R.id.address);
		marquee_tv = (MarqueeTextView) findViewById(R.id.marquee_tv);
		contact_layout = (LinearLayout) findViewById(R.id.contact_layout);
		conner_layout = (LinearLayout) findViewById(R.id.conner_layout);
		store_Layout = (LinearLayout) findViewById(R.id.store_title_layout);
		address_Layout = (LinearLayout) findViewById(R.id.address_layout);
		title_center.setText(R.string.store);
		title_right
				.setImageDrawable(getResources().getDrawable(R.mipmap.detail_more));
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		scrollableLayout = (ScrollableLayout) findViewById(R.id.scrollableLayout);
		adapter = new ShopAuthAdapter(this, data);
		mFlowTagLayout.setAdapter(adapter);
		back.setOnClickListener(clickListener);
		contact_layout.setOnClickListener(clickListener);
		conner_layout.setOnClickListener(clickListener);
		title_right.setOnClickListener(clickListener);
		store_Layout.setOnClickListener(clickListener);
		address_Layout.setOnClickListener(clickListener);
		share.setOnClickListener(clickListener);
	}

	private void setupLayout(View view) {
		// Adds the fragments in tab order; setupTabs and selectTab reach them by index.
		mHelperItems.add(shopAllFragment);
		mHelperItems.add(shopOnlineFragment);
		mHelperItems.add(shopRunningFragment);
		mHelperItems.add(shopEndFragment);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Saved so setupTabs can give each of the four tabs a quarter of the screen width.
		screenWidth = dm.widthPixels;
		horizontalScrollView = (HorizontalScrollView) view
				.findViewById(R.id.hsv_view);
		tab_LinearLayout = (LinearLayout) view.findViewById(R.id.hsv_content);
		setupTabs();
		// Highlights the first tab and makes its fragment the active scroll target.
		selectTab(0);
	}

	private void setupTabs() {
		fragments = new ArrayList<>();
		// Sized from tabNameIds, so adding a tab needs a new name id and a matching fragment in
		// mHelperItems.
		tabsNames = new TextView[tabNameIds.length];
		for (int i = 0; i < tabNameIds.length; i++) {
			View mTabsView = LayoutInflater.from(this).inflate(
					R.layout.otder_tab_item, null);
			View line = mTabsView.findViewById(R.id.line);
			TextView textView = (TextView) mTabsView.findViewById(R.id.name);
			textView.setText(tabNameIds[i]);
			RelativeLayout mRelativeLayout = new RelativeLayout(this);
			tabsNames[i] = textView;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			// Hides the separator on the last tab (index 3) only, so no line trails after the
			// final label.
			if(i==3)
				line.setVisibility(View.GONE);
			else
				line.setVisibility(View.VISIBLE);
			mRelativeLayout.addView(mTabsView, params);
			// Each tab gets screenWidth / 4 pixels, 1080 px → 270 px, so the four tabs exactly
			// fill the width; the height is 50 dp.
			tab_LinearLayout.addView(mRelativeLayout,
					screenWidth / 4, DensityUtils.dp2px(this, 50));
			// 二级标题滑动点击事件监听
			mRelativeLayout.setOnClickListener(StoreActivity.this);
			// The index stored here is what onClick reads to switch pages.
			mRelativeLayout.setTag(i);
			Bundle b = new Bundle();
			b.putString("shop_id", shop_id);
			// Arguments must be set before a fragment is added to a FragmentManager, which is why
			// this happens before the adapter exists.
			mHelperItems.get(i).setArguments(b);
			fragments.add(mHelperItems.get(i));
		}
		StorePagerAdapter fragmentPagerAdapter = new StorePagerAdapter(
				getSupportFragmentManager(), fragments);
		viewPager.setAdapter(fragmentPagerAdapter);
		// Called with the same list just passed in: it removes any of these fragments already held
		// by the manager, runs that removal at once, then forces every page to be rebuilt.
		fragmentPagerAdapter.resetFragments(fragments);
		viewPager.addOnPageChangeListener(new PageChangeListener());
		// Keeps one page on each side of the current one alive.
		viewPager.setOffscreenPageLimit(1);// 设置缓存的页卡个数
		// Tells the scrollable header which child's scrolling to follow; selectTab updates this
		// whenever the page changes.
		scrollableLayout.getHelper().setCurrentScrollable(mHelperItems.get(0));
	}

	// 选择按钮处理事件
	// 1.设置按钮的选中状态 2.标志位置移动位置 3.切换当前滚动的页面
	private void selectTab(int idx) {
		// An index outside 0–3 throws inside the try and is only printed, so the previous
		// selection stays.
		try {
			tabsNames[selectPosition].setSelected(false); // 去掉上一个按钮的选中状态
			tabsNames[idx].setSelected(true);
			// 标志位置移动位置
			selectPosition = idx;
			scrollableLayout.getHelper().setCurrentScrollable(mHelperItems.get(idx));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取店铺信息
	private void loadStoreInfo(String token, String shop_id) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("shop_id", shop_id);
		// The parameters are signed by RequestSigner into a plain-text body, and FastCallback with
		// GsonSerializer turns the reply into an object that is cast to ProtocolStoreInfo.
		OkHttpUtils.postString().tag(this)
				.url("https://api.shop-service.example/v1/shop/info/")
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(RequestSigner.sign(this, params)).build()
				.execute(new FastCallback(new GsonSerializer()){
					@Override
					public void onResponse(Object o, int id) {
						handleStoreInfo((ProtocolStoreInfo) o, id);
					}
					// A failed request is not reported, and protocolStoreInfo keeps its earlier
					// value (null on first load), so the guarded actions stay inactive.
					@Override
					public void onError(Call call, Exception e, int id) {

					}
					public void handleStoreInfo(ProtocolStoreInfo response, int id) {
						// Code "0" means success. data is replaced, so a reload after login does not
						// repeat the tags. The tag adapter is refreshed whether or not the call succeeded.
						if (response!=null&&response.getCode().equals("0")) {
									try {
										protocolStoreInfo = response;
										data.clear();
										data.addAll(response.getData().getShop_auth());
										// Runs inside the try, so a malformed reply leaves the
										// views partly filled instead of closing the activity.
										showStoreInfo(response);
									} catch (Exception e3) {
										e3.printStackTrace();
									}
								}
						adapter.notifyDataSetChanged();
					}
				});

	}

	// 关注或取消关注店铺
	private void followShop(String token, String shop_id, final String type) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("shop_id", shop_id);
		params.put("type", type);
		OkHttpUtils.postString().tag(this)
				.url("https://api.shop-service.example/v1/shop/follow/")
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(RequestSigner.sign(this, params)).build()
				.execute(new FastCallback(new GsonSerializer()){
					@Override
					public void onResponse(Object o, int id) {
						handleFollowResult((ProtocolResultMsg) o, id);
					}
					@Override
					public void onError(Call call, Exception e, int id) {

					}
					public void handleFollowResult(ProtocolResultMsg response, int id) {
						if (response!=null) {
								// The server message is shown whether or not the call succeeded;
								// the UI only changes on code "0".
								ToastUtil.showToast(StoreActivity.this,response.getMsg());
								if (response.getCode().equals("0")) {
									if (type.equals("1")) {
										conner_image.setChecked(true);
										followText.setText("取消关注");
										// Example: 99 followers, follow succeeds → 100 is shown;
										// unfollow then brings it back to 99.
										fans_num_int = fans_num_int+ 1;
										// Updating is_follow here makes the next tap send the
										// opposite type without reloading store info.
										protocolStoreInfo.getData().setIs_follow("1");
										fans_num.setText(TextUtil.formatCount(fans_num_int));
									} else {
										fans_num_int = fans_num_int- 1;
										conner_image.setChecked(false);
										followText.setText("关注");
										protocolStoreInfo.getData().setIs_follow("0");
										fans_num.setText(TextUtil.formatCount(fans_num_int));
									}
									favourite_changed =true;
								}
							}
					}
				});
	}

	/**
	 * Called from shareListener.onComplete after a platform reports a finished share; on code "0"
	 * it shows a dialog with the two values the server returns, otherwise its message.
	 */
	private void reportShare(String token) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		OkHttpUtils.postString().tag(this)
				.url("https://api.shop-service.example/v1/share/callback/")
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(RequestSigner.sign(this, params)).build()
				.execute(new FastCallback(new GsonSerializer()){
					@Override
					public void onResponse(Object o, int id) {
						handleShareCallback((ProtocolShare_Callback) o, id);
					}
					@Override
					public void onError(Call call, java.lang.Exception e, int id) {
						// Unlike the other two requests, a failure here hides any loading view and
						// shows a network error.
						StoreActivity.this.dismissLoading();
						NetworkErrorHandler.showNetworkError(id, e.getMessage(), StoreActivity.this);
					}
					public void handleShareCallback(ProtocolShare_Callback response, int id) {
						if (response!=null) {
								if (response.getCode().equals("0")) {
									ShareCallbackDialog share_callback_dialog = new ShareCallbackDialog(StoreActivity.this,
											response.getData().getTrybean_number(),
											response.getData().getGrowth_val());
									share_callback_dialog.show();

								} else {
									ToastUtil.showToast(StoreActivity.this,
											response.getMsg());
							}
						}
					}
       			});
	}

	private void showStoreInfo(ProtocolStoreInfo response) {
		try {
			// A non-numeric followers_count throws here, before any view is set, so the whole
			// header stays unfilled for that reply.
			fans_num_int = Integer.parseInt(response.getData().getFollowers_count());
			// Only "0" means not followed; any other value shows the followed state.
			if (response.getData().getIs_follow().equals("0")) {
				conner_image.setChecked(false);
				followText.setText("关注");
			} else {
				conner_image.setChecked(true);
				followText.setText("取消关注");
			}
			// The same small head image is loaded twice: transformed with a_2 into gaosi, and
			// plain with a placeholder into store_image.
			Glide.with(this)
					.load(response.getData().getHead_img_little())
					.dontAnimate()
					.bitmapTransform(new a_2(this,14, 3))
					.into(gaosi);

			Glide.with(this)
					.load(response.getData().getHead_img_little())
					.placeholder(R.mipmap.default_try).dontAnimate()
					.into(store_image);
			store_name
					.setText(response.getData().getShop_name());
			// The count is parsed again rather than reusing fans_num_int; both come from the same
			// field.
			fans_num.setText(TextUtil.formatCount(Integer.parseInt(response
					.getData().getFollowers_count())));
			address.setText(response.getData()
					.getLocation());
			// Only the first notice is shown; an empty list shows the fallback string instead.
			if (response.getData().getShop_affiche().size() > 0)
				marquee_tv
						.setText(response.getData().getShop_affiche()
								.get(0).getAffiche());
			else
				marquee_tv.setText(R.string.unadvertising);
		} catch (Exception e3) {
			e3.printStackTrace();
		}
	}

	/**
	 * Passed to NormalDialog and ShareDialog; each what value below starts dialing or one
	 * platform's share. All share cases read the share fields set by the share button.
	 */
	Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 拨打店铺电话
			case 13432:
				// Dials only when store info has loaded and the phone number is not empty.
				if (null != protocolStoreInfo && !StringUtil.isEmpty(protocolStoreInfo.getData().getTelephone())) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					Uri data = Uri.parse("tel:"+ protocolStoreInfo.getData().getTelephone());
					intent.setData(data);
					startActivity(intent);
				}
				break;
			// 微信好友分享
			case 11132:
				try {
					Wechat.ShareParams sp_wx = new Wechat.ShareParams();
					sp_wx.setShareType(Platform.SHARE_WEBPAGE);
					sp_wx.setTitle(shareShareText);
					sp_wx.setText(shop_name);
					sp_wx.setImageUrl(shareImageUrl);
					sp_wx.setUrl(shareUrl);
					Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
					// 判断微信是否安装，已经安装就分享
					if (!weixin.isClientValid()) {
						ToastUtil.showToast(getApplicationContext(),
								"您还没有安装微信哦");
					} else {
						weixin.setPlatformActionListener(shareListener);
						weixin.share(sp_wx);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// 微信朋友圈分享
			case 2223:
				try {
					WechatMoments.ShareParams sp_wxzone = new WechatMoments.ShareParams();
					sp_wxzone.setShareType(Platform.SHARE_WEBPAGE);
					sp_wxzone.setTitle(shareShareText);
					sp_wxzone.setImageUrl(shareImageUrl);
					sp_wxzone.setUrl(shareUrl);
					Platform wechat = ShareSDK.getPlatform(WechatMoments.NAME);
					// 判断微信是否安装，已经安装就分享
					if (!wechat.isClientValid()) {
						ToastUtil.showToast(getApplicationContext(),
								"您还没有安装微信哦");
					} else {
						wechat.setPlatformActionListener(shareListener);
						wechat.share(sp_wxzone);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// QQ分享
			case 3333:
				try {
					QQ.ShareParams qq = new QQ.ShareParams();
					qq.setShareType(Platform.SHARE_WEBPAGE);
					qq.setTitleUrl(shareUrl); // 标题的超链接
					qq.setTitle(shareShareText);
					qq.setText(shop_name);
					qq.setImageUrl(shareImageUrl);
					Platform qq_share = ShareSDK.getPlatform(QQ.NAME);
					if (!qq_share.isClientValid()) {
						ToastUtil.showToast(getApplicationContext(),
								"您还没有安装QQ哦");
					} else {
						// Any stored QQ authorization is removed before sharing.
						if (qq_share.isAuthValid()) {
							qq_share.removeAccount(true);
						}
						qq_share.setPlatformActionListener(shareListener);
						qq_share.share(qq);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// QQ空间分享
			case 33334:
				// Unlike the WeChat and QQ cases, this case and the Weibo case are not wrapped in
				// a try.
				QZone.ShareParams qzone = new QZone.ShareParams();
				qzone.setShareType(Platform.SHARE_WEBPAGE);
				qzone.setTitleUrl(shareUrl); // 标题的超链接
				qzone.setTitle(shareShareText);
				qzone.setText(shop_name);
				qzone.setImageUrl(shareImageUrl);
				Platform QzonePlat = ShareSDK.getPlatform(QZone.NAME);
				if (!QzonePlat.isClientValid()) {
					ToastUtil.showToast(getApplicationContext(),
							"您还没有安装QQ空间哦");
				} else {
					QzonePlat.setPlatformActionListener(shareListener);
					QzonePlat.share(qzone);
				}
				break;
			// 新浪微博分享
			case 33335:
				SinaWeibo.ShareParams sina = new SinaWeibo.ShareParams();
				sina.setShareType(Platform.SHARE_WEBPAGE);
				// Weibo gets no separate link field here, so the URL is appended to the text.
				sina.setText(shareShareText + shareUrl);
				sina.setImageUrl(shareImageUrl);
				Platform sinaPlat = ShareSDK.getPlatform(SinaWeibo.NAME);
				if (!sinaPlat.isClientValid()) {
					ToastUtil.showToast(getApplicationContext(),
							"您还没有安装新浪微博哦");
				} else {
					sinaPlat.setPlatformActionListener(shareListener);
					sinaPlat.share(sina);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * ShareSDK reports results here; each callback forwards a code (-1 failure, 1 success, 2
	 * cancel) through UIHandler to this activity's handleMessage, which shows the matching toast.
	 */
	PlatformActionListener shareListener = new PlatformActionListener() {
		@Override
		public void onError(Platform platform, int action, Throwable t) {
			// 操作失败的处理代码
			UIHandler.sendEmptyMessage(-1, StoreActivity.this);
		}

		@Override
		public void onComplete(Platform platform, int action,
				HashMap<String, Object> res) {
			// Only a completed share is reported to the server; errors and cancels only show a
			// toast.
			reportShare(app.getToken());
			UIHandler.sendEmptyMessage(1, StoreActivity.this);
		}

		@Override
		public void onCancel(Platform platform, int action) {
			// 操作取消的处理代码
			UIHandler.sendEmptyMessage(2, StoreActivity.this);
		}
	};


	@Override
	public void onMenuItemClick(int Id) {
		switch (Id) {
		// 控件点击
			case R.id.complaint_LinearLayout:
				// 投诉
				menuWindow.dismiss();
				Bundle bundle1 = new Bundle();
				// The complaint page is opened only once store info has loaded, with the shop's id
				// and complain set to "1".
				if (null != protocolStoreInfo) {
					bundle1.putString("bussiness_id", protocolStoreInfo.getData()
							.getId());
					bundle1.putString("complain", "1");
					launchActivity(StoreActivity.this, ComplaintsActivity.class,bundle1);
				}
				break;
			case R.id.share_LinearLayout:
				menuWindow.dismiss();
				Bundle bundle = new Bundle();
				bundle.putString("home_url", "https://api.shop-service.example/v1/h5/common/problem/");
				// Opens a fixed help page in WebActivity; the case then falls through to default,
				// which does nothing.
				launchActivity(StoreActivity.this, WebActivity.class,bundle);
			default:
				break;
		}

	}

	//店铺点击事件
	ClickDebounceListener clickListener = new ClickDebounceListener() {

		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
				case R.id.contact_layout:// 联系店铺
					try {
						if (null != protocolStoreInfo) {
							NormalDialog hintDialog = new NormalDialog(
									StoreActivity.this, shareHandler,
									protocolStoreInfo.getData().getTelephone(),
									getResources().getString(R.string.call_phone));
							hintDialog.show();
						}
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}

				break;
			case R.id.conner_layout:
				// 点击关注店铺
				try {
					// A logged-out user is sent to LoginActivity; onResume reloads the store after
					// login so is_follow is current.
					if (isAutoLogin()) {
						// 如果是登陆状态
						if (protocolStoreInfo == null) {
							// Before store info arrives the tap does nothing, since the follow
							// state is unknown.
							break;
						}
						if (protocolStoreInfo != null &&protocolStoreInfo.getData().getIs_follow().equals("0")) {
							// 如果没关注就关注
							followShop(app.getToken(), shop_id, "1");
						} else {
							// 如果已关注就取消关注
							followShop(app.getToken(), shop_id, "0");
						}
					} else {
						// 如果不是登陆状态
						launchActivity(StoreActivity.this,LoginActivity.class);
						overridePendingTransition(R.anim.in_to_top,R.anim.to_static);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.title_right:
				// A new popup is built on every tap, 115 × 92 dp, shown 53 dp left of and 10 dp
				// above the anchor's default drop-down position.
				menuWindow = new DetailsPopupWindow(StoreActivity.this,
									DensityUtils.dp2px(StoreActivity.this, 115),
									DensityUtils.dp2px(StoreActivity.this, 92));
				if (menuWindow == null) {
					menuWindow.getContentView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (!hasFocus) {
							menuWindow.dismiss();
							}
						}
					});
				}
				menuWindow.setFocusable(true);
				menuWindow.showAsDropDown(title_right,-DensityUtils.dp2px(StoreActivity.this, 53),-DensityUtils.dp2px(StoreActivity.this, 10));
				menuWindow.update();
				// Registers this activity so menu taps reach onMenuItemClick.
				menuWindow.setClickListener(StoreActivity.this);
			break;
			case R.id.back:
			// Same result rule as the hardware back key in onKeyDown.
			if (favourite_changed) { // 判断是否关注发生改变
						finishWithResult();
			} else {
							exit();
						}
				break;
			case R.id.store_title_layout:
			//点击店铺标题跳转到店铺详情
				try {
					Bundle bundle = new Bundle();
					bundle.putString("shop_id", shop_id);
					launchActivity(StoreActivity.this, StoreDetailActivity.class, bundle);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
			case R.id.share:
				//分享
				try {
					// Without store info the share fields keep their previous values (null at
					// first), yet the dialog still opens.
					if (null != protocolStoreInfo) {
						shareImageUrl = protocolStoreInfo.getData().getHead_img_little();
						shareUrl = protocolStoreInfo.getData().getShare_url();
						shareShareText = getResources().getString(R.string.store_title);
						shop_name = protocolStoreInfo.getData().getShop_name();
					}
					ShareDialog share_dialog = new ShareDialog(StoreActivity.this, shareHandler);
					share_dialog.show();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}
				break;
			case R.id.address_layout:
				// Navigation needs the map app with the package name checked here; otherwise the
				// user is asked to install it.
				if(MapNavigator.isAppInstalled(StoreActivity.this, "com.autonavi.minimap")){
					if (protocolStoreInfo != null) {
						// Passes the shop's lat and lon to MapNavigator.
						MapNavigator.navigate(StoreActivity.this,"storeapp", null,protocolStoreInfo.getData().getLat(),protocolStoreInfo.getData().getLon(),"0","0");
					}
				}else{
					ToastUtil.showToast(StoreActivity.this,"请先安装高德地图");
				}
				break;
			default:
				break;
		}
	}
	};

	// 滑动监听
	public class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// 调用选择标题事件 把position传过去
			selectTab(position);
			
		}

	}

	@Override
	public void onClick(View v) {
		// The tag is the index set in setupTabs; a smooth page change fires onPageSelected, which
		// updates the tab.
		viewPager.setCurrentItem((int) v.getTag(), true);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case -1:
			ToastUtil.showToast(this, "分享失败");
			break;
		case 1:
			ToastUtil.showToast(this, "分享成功");
			break;
		case 2:
			ToastUtil.showToast(this, "分享取消");
			break;
		}
		// Returning false marks the message as not consumed here.
		return false;
	}

	// 登录后返回时重新加载店铺信息
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads only when the "Login" preference holds "1", then removes it so later resumes do
		// not reload again.
		if (LoginPrefs.getString(this, "Login", "").equals("1")) {
			loadStoreInfo(app.getToken(), shop_id);
			LoginPrefs.remove(this, "Login");
		}
	}

	// 点击物理键触发
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 返回键
			if (favourite_changed) {
				finishWithResult();
			} else {
					exit();
			}
			// Returning true consumes the back key, so the default finish does not also run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 关注状态改变时返回结果并退出
	private void finishWithResult() {
		Intent data = new Intent();
		// An empty intent with RESULT_OK is enough to tell the caller that the follow state
		// changed.
		setResult(RESULT_OK, data);
		exit();
	}

	/**
	 * Serves the prebuilt fragments instead of creating new ones, so getItem always returns the
	 * instance that got its arguments in setupTabs.
	 */
	private class StorePagerAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> fragmentList;
		private FragmentManager fragmentManager;

		public StorePagerAdapter(FragmentManager fm,
				ArrayList<Fragment> fraglist) {
			super(fm);
			fragmentManager = fm;
			fragmentList = fraglist;
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged rebuild all pages, which
			// resetFragments depends on.
			return POSITION_NONE;
		}

		public void resetFragments(ArrayList<Fragment> fraglist) {
			// 删除原有的所有 Fragment。
			if (fragmentList != null) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				for (Fragment f : fragmentList) {
					ft.remove(f);
				}
				ft.commit();
				// Runs the removals right away so the pages rebuilt by notifyDataSetChanged do not
				// clash with fragments still pending removal.
				fragmentManager.executePendingTransactions();
			}
			fragmentList = fraglist;
			notifyDataSetChanged();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}
	}
}
