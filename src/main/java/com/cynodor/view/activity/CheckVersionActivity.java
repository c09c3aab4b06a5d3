/*
 * About screen that shows the installed version name and asks the server whether an update exists.
 * The check button and the back arrow share one click listener, which picks the action by view id.
 * The check shows loading and posts a signed request built from an empty parameter map. Its
 * callback dismisses loading, then either opens a VersionDialog with the download URL and update
 * status or toasts that the app is current. onResume removes a "Login" preference when it holds
 * "1", and onDestroy cancels requests tagged with this activity.
 */
package com.cynodor.view.activity;

import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.bean.ProtocolVersion;
import com.cynodor.dialog.VersionDialog;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.LoginPrefs;
import com.cynodor.tools.ToastUtil;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.VersionUtils;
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
 * 版本检测activity类
 */
public class CheckVersionActivity extends BaseActivity {
	private String versionName;
	private Button checkVersionButton;
	private ImageView backButton;
	private TextView titleText;
	private TextView aboutVersion;
	private int screenWidth;
	private int screenHeight;
    private DDApplication app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

        app = (DDApplication)getApplication();
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		// The display size is read once at creation from the default display.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

        initViews();
	}

	/**
	 * 初始化数据
	 */
	private void initViews() {

		versionName = VersionUtils.getVersionName(this);

        backButton = (ImageView) findViewById(R.id.back);
		aboutVersion = (TextView) findViewById(R.id.about_version);
		titleText = (TextView) findViewById(R.id.title_center);
		checkVersionButton = (Button)findViewById(R.id.check_version);
		checkVersionButton.setOnClickListener(clickListener);
		titleText.setText(R.string.check_update);

		backButton.setOnClickListener(clickListener);

		// The about_verson format string receives the version name as its argument.
		aboutVersion.setText(String.format(getResources().getString(R.string.about_verson), VersionUtils.getVersionName(this)));
	}

	/**
	 * Shared by the check and back buttons; any other view id falls through and does nothing.
	 */
	ClickDebounceListener clickListener = new ClickDebounceListener() {

        @Override
		public void onDebouncedClick(View view) {
            int viewID = view.getId();
			switch (viewID) {
			case R.id.check_version:
                //检测版本
                showLoading();
                // checkUpdate sends the version check, and its callback dismisses the loading
                // shown above.
                checkUpdate();
				break;
			case R.id.back:
				exit();
				break;
			default:
				break;
			}
		}
	};

    /**
     * 检测版本
     */
    private void checkUpdate() {
        Map<String, Object> params = new HashMap<>();
        // The map is empty, so whatever the body holds beyond it comes from RequestSigner.sign.
        String json = RequestSigner.sign(this, params);
        OkHttpUtils.postString().tag(this)
                .url("https://api.sample-shop.example/v1/check/update/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(json)
                .build()
                .execute(new FastCallback<ProtocolVersion>(new GsonSerializer()) {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), CheckVersionActivity.this);
                    }

                    @Override
                    public void onResponse(ProtocolVersion response, int id) {
                        handleResponse(response, id);
                    }

                    // Loading is dismissed first whatever the outcome. A null result or a code
                    // other than "0" shows nothing further to the user.
                    private void handleResponse(ProtocolVersion result, int id) {
                        dismissLoading();
                        if (result != null) {
                            if (result.getCode().equals("0")) {
                                try {
                                    // An update is offered only when update_status is non-empty
                                    // and not "0", so "0" or an empty status gives the up-to-date
                                    // toast. The status is passed on to VersionDialog as its last
                                    // argument. An exception here, such as null data, is printed
                                    // and no message appears.
                                    if (!StringUtil.isEmpty(result.getData().getUpdate_status()) && !result.getData().getUpdate_status().equals("0")) {
                                        String Apkurl = result.getData().getUpdate_url();
                                        String isFocus = result.getData().getUpdate_status();
                                        VersionDialog dialog = new VersionDialog(CheckVersionActivity.this, getResources().getString(R.string.check_version_hint), Apkurl, isFocus);
                                        dialog.show();
                                    } else {
                                        ToastUtil.showToast(CheckVersionActivity.this, "已经是最新版本了！");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    @Override
	protected void onResume() {
		super.onResume();
		// The default "" treats a missing key as not set, and only the exact value "1" removes the
		// entry.
		String isLogOut = LoginPrefs.getString(CheckVersionActivity.this, "Login","");
		if(isLogOut.equals("1")){
			LoginPrefs.remove(CheckVersionActivity.this, "Login");
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any request from checkUpdate that is still in flight, since it carries this
        // activity as its tag. Exceptions from cancelling are printed and ignored.
        try {
            OkHttpUtils.getInstance().cancelTag(this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
