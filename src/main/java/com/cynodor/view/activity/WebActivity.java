/*
 * Hosts one in-app web page. onCreate sets up the WebView and reads the home_url extra, and
 * LoadUrl appends the app token and device id before loading it. UrlWebViewClient sends tel,
 * mailto and in-app detail or store links to other screens, and keeps currentUrl, the title bar
 * and the error view in step with loading. chromeClient drives the progress bar and records
 * pageTitle. Pages call back through the object registered as "client", and share choices arrive
 * at messageHandler, which builds ShareSDK parameters from the share fields and reports results
 * through shareListener and handleMessage.
 */
package com.cynodor.view.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.cynodor.dialog.ShareCallbackHandlerDialog;
import com.cynodor.dialog.ShareDialog;
import com.cynodor.network.DensityUtils;
import com.cynodor.network.ProgressBarUtils;
import com.cynodor.network.UrlParser;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.tools.VersionUtils;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.ClickDebounceListener;

import java.util.HashMap;
import java.util.Map;

public class WebActivity extends BaseActivity implements Handler.Callback {
	private WebView webView;
	private ProgressBar progressBar;
	private TextView titleView, exitTextView, errorView;
	private RelativeLayout backLayout;
	private ImageView shareButton;
	private DDApplication app;
	private String pageTitle;
	private String shareTitle, shareText;
	/**
	 * Default image sent with every share target; no code in this class reassigns it.
	 */
	private String shareImageUrl = "https://images.example/h/app_icon.png?x-oss-process=style/fixed_wh_360";
	private String shareUrl, homeUrl;
	/**
	 * Overwritten in onPageStarted on every load, including in-page redirects, and copied into
	 * shareUrl when the share button is tapped.
	 */
	private String currentUrl = "";
	private TextView backTextView;
	/**
	 * Holds text passed from the page's showToast call until messageHandler displays it on the
	 * main thread.
	 */
	private String toastMessage;
	/**
	 * Only ever set to true, the first time the user goes back in history; after that, titles
	 * longer than 10 characters get left padding.
	 */
	private boolean hasNavigatedBack = false;
	/**
	 * Progress value before the current update, used as the starting point of the bar animation.
	 */
	private int lastProgress;
	/**
	 * Static, so it is shared by every instance. Once true, later updates of 100 take the else
	 * branch and animate from lastProgress instead.
	 */
	public static boolean isAnimStart = false;

	/**
	 * Inflates the layout, wires the clients and click handlers, configures WebSettings and loads
	 * homeUrl. Any exception during this setup, such as a missing extras bundle, is caught and
	 * printed, so the page simply stays unloaded.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		app = (DDApplication) getApplication();

		progressBar = (ProgressBar) findViewById(R.id.pb);
		progressBar.setMax(100);
		ShareSDK.initSDK(this);
		try {
			exitTextView = (TextView) findViewById(R.id.text_exit);
			shareButton = (ImageView) findViewById(R.id.share);
			webView = (WebView) findViewById(R.id.webview);
			titleView = (TextView) findViewById(R.id.title_center);
			backTextView = (TextView) findViewById(R.id.text_back);
			backLayout = (RelativeLayout) findViewById(R.id.back);
			errorView = (TextView) findViewById(R.id.error);
			webView.setWebChromeClient(chromeClient);
			webView.setWebViewClient(new UrlWebViewClient());
			webView.setDownloadListener(new DownloadHandler());
			webView.setDrawingCacheEnabled(true);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(false);
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setLoadsImagesAutomatically(true);
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
			settings.setSaveFormData(true);
			settings.setUseWideViewPort(true);
			settings.setSupportZoom(true);
			// 然后把隐藏就好了
			settings.setBuiltInZoomControls(false);
			// Caching is off in both settings, so every load and reload fetches the page from the
			// network.
			settings.setAppCacheEnabled(false);
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setDomStorageEnabled(true);
			//https页面只允许图片等被动内容走http，不加载http脚本
			if (Build.VERSION.SDK_INT >= 21) {
				settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}
			//  添加(JS)交互接口
			webView.addJavascriptInterface(this, "client");
			// 给错误提示添加事件
			errorView.setOnClickListener(clickListener);
			backLayout.setOnClickListener(clickListener);
			shareButton.setOnClickListener(clickListener);
			exitTextView.setOnClickListener(clickListener);
			// The home_url extra is required. If it is absent, LoadUrl fails on the null and
			// catches its own exception.
			Bundle bundle = getIntent().getExtras();
			homeUrl = bundle.getString("home_url");
			LoadUrl();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * One listener is shared by the back, share, exit and error views and dispatches on the
	 * clicked view's id.
	 */
	ClickDebounceListener clickListener = new ClickDebounceListener() {
		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				try {
					// This mirrors onKeyDown: step back in page history and show the exit and back
					// labels, or leave the screen when there is no history.
					if (webView.canGoBack()) {
						if (pageTitle.length() > 10) {
							// The left padding is derived from the back layout's width. For
							// example, a width of 120 gives dp2px(70), which shifts a long title
							// clear of the back controls.
							titleView.setPadding(DensityUtils.dp2px(WebActivity.this, backLayout.getWidth() - 50), 0, 0, 0);
						}
						webView.goBack();
						hasNavigatedBack = true;
						exitTextView.setVisibility(View.VISIBLE);
						backTextView.setVisibility(View.VISIBLE);
					} else
						exit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.share:
				try {
					// The share fields are refreshed only after a title has arrived; otherwise
					// they keep their earlier values, which start as null.
					if (pageTitle != null) {
						shareUrl = currentUrl;
						shareTitle = pageTitle;
						shareText = getResources().getString(R.string.web_share_subweit_title);
					}
					// The dialog receives messageHandler, so the chosen share target ends up in
					// one of its cases.
					ShareDialog share_dialog = new ShareDialog(WebActivity.this, messageHandler);
					share_dialog.show();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}
				break;
			case R.id.text_exit:
				exit();
				break;
			case R.id.error:
				reload();
				break;
			}
		}
	};
	WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar is left untouched while the device is offline, though the superclass is
			// still notified.
			if (VersionUtils.isNetworkConnected(getApplicationContext())) {
				lastProgress = progressBar.getProgress();
				// The first update of 100 sets the bar directly and animates to it, and flips the
				// static flag so later completions animate from the previous value.
				if (newProgress >= 100 && !isAnimStart) {
					isAnimStart = true;
					progressBar.setProgress(newProgress);
					ProgressBarUtils.animateProgress(progressBar, progressBar.getProgress());
				} else {
					ProgressBarUtils.animateProgress(progressBar, newProgress, lastProgress);
				}
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);

			// The share button is shown only when the home URL contains "#share". The token suffix
			// added by LoadUrl does not affect this substring check.
			if (homeUrl.contains("#share")) {
				shareButton.setVisibility(View.VISIBLE);
			} else {
				shareButton.setVisibility(View.INVISIBLE);
			}
			pageTitle = title;
			try {
				if (!StringUtil.isEmpty(title)) {
					// Padding applies only to titles over 10 characters after a back navigation;
					// every other title resets the padding to zero.
					if (title.length() > 10 && hasNavigatedBack) {
						titleView.setPadding(DensityUtils.dp2px(WebActivity.this, backLayout.getWidth() - 50), 0, 0, 0);
						titleView.setText(title);
					} else {
						titleView.setPadding(0, 0, 0, 0);
						titleView.setText(title);
					}
				} else {
					titleView.setText(getResources().getString(R.string.app_name));
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		};
	};
	/**
	 * Main-thread handler. Each what value selects one action: closing the screen, showing
	 * toastMessage, or sharing to one platform.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The same path as closeWindow(0): set the result, then exit.
			case 1113:
				out();
				break;
			case 11:
				ToastUtil.showToast(WebActivity.this, toastMessage);
				break;
			case 2223:
				try {
					WechatMoments.ShareParams sp2 = new WechatMoments.ShareParams();
					sp2.setShareType(Platform.SHARE_WEBPAGE);
					sp2.setTitle(shareTitle);
					sp2.setImageUrl(shareImageUrl);
					sp2.setUrl(shareUrl);
					Platform wechat = ShareSDK.getPlatform(WechatMoments.NAME);
					// isClientValid checks that the platform's app is present. If it is not, a
					// toast is shown and break skips the share.
					if (!wechat.isClientValid()) {
						ToastUtil.showToast(getApplicationContext(), "您还没有安装微信哦");
						break;
					}
					wechat.setPlatformActionListener(shareListener);
					wechat.share(sp2);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3333:
				try {
					QQ.ShareParams qq = new QQ.ShareParams();
					qq.setShareType(Platform.SHARE_WEBPAGE);
					qq.setTitleUrl(shareUrl);
					qq.setTitle(shareTitle);
					qq.setText(shareText);
					qq.setImageUrl(shareImageUrl);
					Platform qq_share = ShareSDK.getPlatform(QQ.NAME);
					if (!qq_share.isClientValid()) {
						ToastUtil.showToast(getApplicationContext(), "您还没有安装QQ哦");
						break;
					}
					// Any existing QQ authorization is removed before sharing.
					if (qq_share.isAuthValid())
						qq_share.removeAccount(true);
					qq_share.setPlatformActionListener(shareListener);
					qq_share.share(qq);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 33334:
				QZone.ShareParams qzone = new QZone.ShareParams();
				qzone.setShareType(Platform.SHARE_WEBPAGE);
				qzone.setTitleUrl(shareUrl);
				qzone.setTitle(shareTitle);
				qzone.setText(shareText);
				qzone.setImageUrl(shareImageUrl);
				Platform QzonePlat = ShareSDK.getPlatform(QZone.NAME);
				if (!QzonePlat.isClientValid()) {
					ToastUtil.showToast(getApplicationContext(), "您还没有安装QQ空间哦");
					break;
				}
				QzonePlat.setPlatformActionListener(shareListener);
				QzonePlat.share(qzone);
				break;
			case 33335:
				SinaWeibo.ShareParams sina = new SinaWeibo.ShareParams();
				sina.setShareType(Platform.SHARE_WEBPAGE);
				// Weibo has no separate title or URL here; the title and URL are joined with no
				// separator and sent as the text.
				sina.setText(shareTitle + shareUrl);
				sina.setImageUrl(shareImageUrl);
				Platform sinaPlat = ShareSDK.getPlatform(SinaWeibo.NAME);
				if (!sinaPlat.isClientValid()) {
					ToastUtil.showToast(getApplicationContext(), "您还没有安装新浪微博哦");
					break;
				}
				sinaPlat.setPlatformActionListener(shareListener);
				sinaPlat.share(sina);
				break;
			case 11132:
				try {
					Wechat.ShareParams sp1 = new Wechat.ShareParams();
					sp1.setShareType(Platform.SHARE_WEBPAGE);
					sp1.setTitle(shareTitle);
					sp1.setText(shareText);
					sp1.setImageUrl(shareImageUrl);
					sp1.setUrl(shareUrl);
					Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
					if (!weixin.isClientValid()) {
						ToastUtil.showToast(getApplicationContext(), "您还没有安装微信哦");
						break;
					}
					weixin.setPlatformActionListener(shareListener);
					weixin.share(sp1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * JavaScript interface methods run off the UI thread, so the history clear is posted to the
	 * WebView and runs 100 ms later on its thread.
	 */
	@JavascriptInterface
	public void getclearhistory() {
		webView.postDelayed(new Runnable() {

			@Override
			public void run() {
				webView.clearHistory();
			}
		}, 100);
	}

	@JavascriptInterface
	public void closeWindow(int ss) {
		// Only the value 0 closes the window; any other value is ignored.
		if (ss == 0) {
			out();
		}
	}

	@Override
	@JavascriptInterface
	public void showToast(String message) {
		// Stored first, then handed to the main thread through message 11, because this method is
		// called from the JavaScript bridge thread.
		toastMessage = message;
		messageHandler.sendEmptyMessage(11);
	}

	@JavascriptInterface
	public void showAward(String growth_val, String trybean_number) {
		// When both values are "-1", no dialog is shown.
		if (growth_val.equals("-1") && trybean_number.equals("-1")) {
		} else {
			ShareCallbackHandlerDialog share_callback_dialog = new ShareCallbackHandlerDialog(this, trybean_number, growth_val, messageHandler);
			share_callback_dialog.show();
		}
	}

	/**
	 * Downloads are not handled in the WebView; the URL is handed to whatever app handles
	 * ACTION_VIEW.
	 */
	private class DownloadHandler implements DownloadListener {
		@Override
		public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	private class UrlWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

			Bundle bundle = new Bundle();
			// The URL is parsed for in-app keys before the checks below, so every branch can
			// consult the result.
			Map<String, String> resultStr = UrlParser.parse(UrlParser.PREFIX, url);

			if (url != null) {
				// Checks use contains, so "tel:" or "mailto:" anywhere in the URL triggers them. A
				// tel match wins over everything that follows.
				if (url.contains("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					return true;
				} else if (url.contains("mailto:")) {
					Intent data = new Intent(Intent.ACTION_SENDTO);
					data.setData(Uri.parse(url));
					startActivity(data);
					return true;
				} else if (resultStr.size() > 0 && !StringUtil.isEmpty(resultStr.get(UrlParser.KEY_ACTIVITY_ID))) {
					bundle.putString("activity_id", resultStr.get(UrlParser.KEY_ACTIVITY_ID));
					showActivity(WebActivity.this, DetailsFragmentActivity.class, bundle);
					return true;
				} else if (resultStr.size() > 0 && !StringUtil.isEmpty(resultStr.get(UrlParser.KEY_SHOP_ID))) {
					bundle.putString("shop_id", resultStr.get(UrlParser.KEY_SHOP_ID));
					showActivity(WebActivity.this, StoreActivity.class, bundle);
					return true;
				} else {
					// Returning false lets the WebView load the URL itself; true means the link
					// was handled here.
					return false;
				}
			}
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			try {
				// This tests the title from onReceivedTitle but displays view.getTitle(),
				// repeating the padding rule used there.
				if (!StringUtil.isEmpty(pageTitle)) {
					if (view.getTitle().length() > 10 && hasNavigatedBack) {
						titleView.setPadding(DensityUtils.dp2px(WebActivity.this, backLayout.getWidth() - 50), 0, 0, 0);
						titleView.setText(view.getTitle());
					} else {
						titleView.setPadding(0, 0, 0, 0);
						titleView.setText(view.getTitle());
					}
				} else {
					titleView.setText(getResources().getString(R.string.app_name));
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			super.onPageFinished(view, url);
		}

		// 开始加载网页
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The progress bar is made fully visible again at every page start, in case an earlier
			// animation faded it.
			currentUrl = url;
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setAlpha(1);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			super.onReceivedError(view, errorCode, description, failingUrl);
			// The page body is blanked by loading a javascript URL that sets it to a single space.
			// The WebView is then hidden in favour of errorView, whose tap calls reload.
			String data = " ";
			view.loadUrl("javascript:document.body.innerHTML=\"" + data + "\"");
			view.setVisibility(View.GONE);
			errorView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Appends the token and device id with the right separator. For example, "a?" becomes
	 * "a?token=..", "a?x=1" becomes "a?x=1&token=..", and "a" becomes "a?token=..". The result is
	 * stored back in homeUrl before loading.
	 */
	public void LoadUrl() {
		try {
			if (homeUrl.contains("?")) {
				// This takes the last character, to tell a URL that ends in "?" from one that
				// already has parameters.
				String temp = homeUrl.substring(homeUrl.length() - 1, homeUrl.length());
				if (temp.equals("?")) {
					homeUrl = homeUrl + "token=" + app.getToken() + "&device_id=" + VersionUtils.getDeviceId(this);
				} else {
					homeUrl = homeUrl + "&token=" + app.getToken() + "&device_id=" + VersionUtils.getDeviceId(this);
				}
			} else {
				homeUrl = homeUrl + "?token=" + app.getToken() + "&device_id=" + VersionUtils.getDeviceId(this);
			}
			webView.loadUrl(homeUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			webView.clearCache(true);
			webView.removeAllViews();
			webView.clearFocus();
			webView.clearHistory();
			webView.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	public void synCookies(Context Mcontext, String url, String cookie) {
		CookieSyncManager.createInstance(Mcontext);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(url, cookie);
		CookieSyncManager.getInstance().sync();
	}

	@SuppressWarnings("deprecation")
	public static void removeCookie(Context Mcontext) {
		CookieSyncManager.createInstance(Mcontext);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * The load is always attempted, but the error view is swapped back for the WebView only when
	 * the network is reported connected.
	 */
	public void reload() {
		webView.clearHistory();
		LoadUrl();
		if (VersionUtils.isNetworkConnected(getApplicationContext())) {
			errorView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets RESULT_OK with an empty intent before exit, so the caller sees success.
	 */
	public void out() {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		exit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				if (webView.canGoBack()) {
					webView.goBack();
					hasNavigatedBack = true;
					if (pageTitle.length() > 10) {
						titleView.setPadding(DensityUtils.dp2px(WebActivity.this, backLayout.getWidth() - 50), 0, 0, 0);
					}
					exitTextView.setVisibility(View.VISIBLE);
					backTextView.setVisibility(View.VISIBLE);
				} else
					exit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Share outcomes are forwarded by UIHandler to this activity's handleMessage as 1 for
	 * complete, 2 for cancel and -1 for error.
	 */
	PlatformActionListener shareListener = new PlatformActionListener() {
		@Override
		public void onError(Platform arg0, int arg1, Throwable arg2) {
			UIHandler.sendEmptyMessage(-1, WebActivity.this);
		}

		@Override
		public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
			UIHandler.sendEmptyMessage(1, WebActivity.this);
		}

		@Override
		public void onCancel(Platform arg0, int arg1) {
			UIHandler.sendEmptyMessage(2, WebActivity.this);
		}
	};

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// 成功
			ToastUtil.showToast(this, "分享成功");
			break;
		case 2:
			// 取消
			ToastUtil.showToast(this, "分享取消");
			break;
		case -1:
			// 失败
			ToastUtil.showToast(this, "分享失败");
			break;
		}
		return false;
	}
}
