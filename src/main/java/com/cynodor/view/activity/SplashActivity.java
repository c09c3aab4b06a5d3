/*
 * Runs the launch screen: it registers the push service, reads the saved city values, restores the
 * first stored user when auto-login is on and records deep-link parameters. It then either starts
 * location or asks for permissions. Both paths post message 2 to the handler after 2.5 seconds,
 * and the handler opens the guide screen when no version was saved and the home screen otherwise.
 * Location fixes go from the listener to uploadLocation, which resolves the city on the server and
 * writes the city id, level and name to the application object and LoginPrefs. The saved city
 * values read at launch win over the server's values and serve as the fallback when the request
 * fails or location is denied.
 */
package com.cynodor.view.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bumptech.glide.Glide;
import com.igexin.sdk.PushManager;
import com.cynodor.R;
import com.cynodor.account.UserDao;
import com.cynodor.account.UserInfo;
import com.cynodor.bean.ProtocolLocationCity;
import com.cynodor.app.AppInitializer;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.LocationReporter;
import com.cynodor.network.LoginPrefs;
import com.cynodor.getui.GtPushService;
import com.cynodor.getui.GtntentService;
import com.cynodor.tools.CacheUtil;
import com.cynodor.tools.LogUtil;
import com.cynodor.tools.StringUtil;
import com.cynodor.tools.VersionUtils;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;
import com.zhy.m.permission.MPermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * 启动Activity
 */

public class SplashActivity extends BaseActivity {
    private List<UserInfo> userInfoList = new ArrayList<>();
    private UserInfo userInfo;
    private DDApplication app;
    private String appVersion;
    private SharedPreferences preferences;
    /**
     * Stays null until checkVersion runs. "0" means no version was stored, and the handler treats
     * that as a first run.
     */
    private String savedVersion = null;
    private ImageView adImage;
    private TextView countdownText;
    private FrameLayout timeLayout;
    private int countdownSeconds = 4;
    private boolean running = false;
    private LocationManager locationManager;
    private AMapLocationClient locationClient;
    /**
     * The three saved values are read once in onCreate, so later comparisons in uploadLocation use
     * what was stored at launch, not what the upload writes back.
     */
    private String savedCityId;
    private String savedCityLevel;
    private String savedLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            // An existing task brought to the front relaunches this activity with this flag, so it
            // finishes at once and the startup steps below do not run a second time.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                finish();
            } else {
                //初始化个推
                PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), GtntentService.class);
                PushManager.getInstance().initialize(this.getApplicationContext(), GtPushService.class);
                LogUtil.logInfo("info_cid", "" + PushManager.getInstance().getClientid(this));
                VersionUtils.getMetaValue(this, "CHANNEL");
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                LoginPrefs.remove(this, "radiotattus");
                LoginPrefs.remove(this, "upordown");
                // The empty default stands for "not saved". Later checks treat either the id or
                // the level being empty as no saved city at all.
                savedCityId = LoginPrefs.getString(this, "city_id", "");
                savedCityLevel = LoginPrefs.getString(this, "city_level", "");
                savedLocation = LoginPrefs.getString(this, "present_location", "");
                setContentView(R.layout.fragment_splash);
                initViews();
                app = (DDApplication) getApplication();
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // This must follow the assignment of preferences on the line above, because
                // checkVersion reads from it.
                checkVersion();
                // The list must be loaded before isAutoLogin and restoreUser, since restoreUser
                // takes its first entry.
                userInfoList = UserDao.queryUserList(this);
                if (isAutoLogin()) {
                    restoreUser();
                }
                // handleSchemeUri checks for null data itself, so a launch without a URI stores
                // nothing.
                if (getIntent() != null) {
                    handleSchemeUri(getIntent().getData());
                }


                // Location starts at once only when all three permissions are held.
                // READ_EXTERNAL_STORAGE is requested below but is not part of this check.
                if (VersionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)
                        && VersionUtils.hasPermission(Manifest.permission.READ_PHONE_STATE, this)
                        && VersionUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, this)
                ) {
                    startLocation();
                    // In the other branch the same delayed message is posted from
                    // onRequestPermissionsResult instead, so the splash waits for the user's
                    // answer before its delay starts.
                    handler.sendEmptyMessageDelayed(2, 2500);
                } else {
                    // Request code 11 is the case that onRequestPermissionsResult handles.
                    MPermissions.requestPermissions(this, 11, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the first stored user into the application object and binds that user's uid as the
     * push alias. With no stored users it turns auto-login off instead.
     */
    private void restoreUser() {
        if (userInfoList.size() > 0) {
            userInfo = userInfoList.get(0);
            app.setToken(userInfo.getToken());
            app.setUserId(userInfo.getId());
            app.setPhone(userInfo.getPhone());
            app.setNickName(userInfo.getNickName());
            app.setHeadLarge(userInfo.getHeadLarge());
            app.setHeadMiddle(userInfo.getHeadMiddling());
            app.setHeadLittle(userInfo.getHeadLittle());
            app.setStatus(userInfo.getStatus());
            app.setLoggedIn(true);
            app.setPassword(userInfo.getPassword());
            app.setLoggedIn(userInfo.isLogin());
            app.setLoginType(userInfo.getLoginType());
            app.setAreaCode(userInfo.getAreaCode());
            PushManager.getInstance().bindAlias(this, app.getUid());
        } else {
            setAutoLogin(false);
        }
    }

    private void initViews() {
        countdownText = findViewById(R.id.countdown);
        adImage = findViewById(R.id.adimg);
        RelativeLayout layout = findViewById(R.id.relative);
        timeLayout = findViewById(R.id.time_layout);
        // Tapping the countdown area calls goToHome, which applies the home transition and
        // finishes this activity.
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToHome();
            }
        });
    }

    /**
     * 校验版本，版本更新清除图片的缓存
     */
    private void checkVersion() {
        // The versions are compared as strings with compareTo. For example, saved "2.0.1" against
        // current "2.0.3" gives a negative result, so Glide's photo cache directory is deleted and
        // the new version is written. A stored "0" skips both steps.
        appVersion = VersionUtils.getVersionName(this);
        savedVersion = preferences.getString("version", "0");
        if (!savedVersion.equals("0")) {
            if (savedVersion.compareTo(appVersion) < 0) {
                //清理glide缓存
                File ss = Glide.getPhotoCacheDir(this);
                CacheUtil.deleteFile(ss);
                //更新版本号
                LoginPrefs.putString(this, "version", appVersion);
            }
        }
    }

    /**
     * 进入新手引导页
     */
    private void goToNavigate() {
        // overridePendingTransition applies to the activity start just made in the handler, so it
        // must run after showActivity and before finish.
        overridePendingTransition(R.anim.splash_in_from_right, R.anim.splash_out_from_left);
        finish();
    }

    /**
     * 进入主界面
     */
    private void goToHome() {
        overridePendingTransition(R.anim.splash_animation_in, R.anim.splash_animation_out);
        finish();
    }

    /**
     * Overrides dispatchMessage, not handleMessage, so this code replaces normal dispatch, and
     * only message 2 does anything. Message 2 is posted after 2500 ms either from onCreate or from
     * onRequestPermissionsResult.
     */
    Handler handler = new Handler() {
        @SuppressLint("NewApi")
        @Override
        public void dispatchMessage(android.os.Message msg) {
            msg.getData();
            switch (msg.what) {
                case 2:
                    try {
                        // savedVersion is "0" only when no version was stored, and that sends the
                        // user to NavigateActivity. Any other value opens HomeFragmentActivity.
                        if (savedVersion.equals("0")) {
                            showActivity(SplashActivity.this, NavigateActivity.class);
                            goToNavigate();
                        } else {
                            try {
                                showActivity(SplashActivity.this, HomeFragmentActivity.class);
                                goToHome();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * 上传用户位置信息到服务器
     */

    private void uploadLocation(String country, String province, String city, String district) {
        Map<String, Object> params = new HashMap<>();
        params.put("country", country);
        params.put("province", province);
        params.put("city", city);
        params.put("district", district);
        OkHttpUtils
                .postString()
                .url("https://api.shop.example/v1/location/city/")
                .tag(this)
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(
                        RequestSigner.sign(this, params))
                .build()
                .execute(new FastCallback<ProtocolLocationCity>(new GsonSerializer()) {


                    @Override
                    public void onResponse(ProtocolLocationCity response, int id) {
                        if (response != null) {
                            if (response.getCode().equals("0")) {
                                try {
                                    // When the server's city name differs from the one saved at
                                    // launch, the "Location" preference is removed. On a first run
                                    // savedLocation is "", so any non-empty name removes it.
                                    if (!savedLocation.equals(response.getData().getName())) {
                                        LoginPrefs.remove(SplashActivity.this, "Location");
                                    }
                                    // Saved values win when both exist. For example, a saved
                                    // "12"/"2" is kept whatever the server returns. If either is
                                    // empty, the server's id and level are used.
                                    if (StringUtil.isEmpty(savedCityId) || StringUtil.isEmpty(savedCityLevel)) {
                                        app.setCityId(response.getData().getId());
                                        app.setCityLevel(response.getData().getLevel());
                                    } else {
                                        app.setCityId(savedCityId);
                                        app.setCityLevel(savedCityLevel);
                                    }
                                    app.setLocationName(response.getData().getName());
                                    // The values written back are whatever the application now
                                    // holds, so saved values are rewritten unchanged and server
                                    // values become the saved ones.
                                    LoginPrefs.putString(SplashActivity.this, "city_id", app.getCityId());
                                    LoginPrefs.putString(SplashActivity.this, "city_level", app.getCityLevel());
                                    LoginPrefs.putString(SplashActivity.this, "present_location", response.getData().getName());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // On a failed request the city falls back to id "1" and level "0" only when
                    // nothing was saved. The location name on the application is left as it was.
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (StringUtil.isEmpty(savedCityId) || StringUtil.isEmpty(savedCityLevel)) {
                            app.setCityId("1");
                            app.setCityLevel("0");
                        } else {
                            app.setCityId(savedCityId);
                            app.setCityLevel(savedCityLevel);
                        }
                    }


                });
    }


    /**
     * Returning true consumes these keys while the splash is shown, so back and the listed keys do
     * nothing until the handler moves on. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_SYM:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 开始定位
     */
    private void startLocation() {
        // Builds a client in high-accuracy mode, registers the listener and then starts it. The
        // listener must be set before the client starts so that the first result reaches it.
        locationClient = new AMapLocationClient(this);
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.a(true);
        locationClient.setLocationOption(option);
        locationClient.setLocationListener(new AMapLocationListener() {

            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // Only non-null results that pass this check are used. Others are dropped without
                // an upload, so the city keeps whatever value the application already has.
                if (aMapLocation != null && aMapLocation.c() == 0) {
                    // 定位成功回调信息，设置相关消息
                    String country = aMapLocation.e(); //国家
                    String province = aMapLocation.h();//省信息
                    String city = aMapLocation.i();//城市信息
                    String district = aMapLocation.j();//城区信息
                    LocationReporter.setLocation(city, district);
                    // The coordinates are stored as strings through concatenation, and the address
                    // joins the three names with spaces. For example, a province, city and
                    // district become "P C D".
                    app.setLatitude(aMapLocation.getLatitude() + "");
                    app.setLongitude(aMapLocation.getLongitude() + "");
                    app.setAddress(province + " " + city + " " + district);
                    uploadLocation(country, province, city, district);

                }
            }
        });
        locationClient.a();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 11:
                // AppInitializer runs here whatever the user answered, before location is
                // attempted.
                AppInitializer.init(getApplicationContext());
                if (VersionUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, this)) {
                    startLocation();
                } else {
                    // Without location permission, the same fallback as a failed upload applies:
                    // saved id and level if both exist, otherwise "1" and "0".
                    if (StringUtil.isEmpty(savedCityId) || StringUtil.isEmpty(savedCityLevel)) {
                        app.setCityId("1");
                        app.setCityLevel("0");
                    } else {
                        app.setCityId(savedCityId);
                        app.setCityLevel(savedCityLevel);
                    }
                }
                break;
            default:
                break;
        }
        // This is posted for any request code, so the splash always moves on after the permission
        // dialog.
        handler.sendEmptyMessageDelayed(2, 2500);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            running = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a URI whose path is exactly "/app" is used. For example, a query of id=42&scene=share
     * stores "42" as scheme_id and "share" as scheme_scene. An absent parameter gives null from
     * getQueryParameter, and that null is what gets stored.
     */
    private void handleSchemeUri(Uri schemeUri) {
        if (schemeUri != null) {
            try {
                String path = schemeUri.getPath();
                if (TextUtils.equals("/app", path)) {
                    String id = schemeUri.getQueryParameter("id");
                    String scene = schemeUri.getQueryParameter("scene");
                    LoginPrefs.putString(SplashActivity.this, "scheme_scene", scene);
                    LoginPrefs.putString(SplashActivity.this, "scheme_id", id);
                }
            } catch (Exception e) {
                e.getMessage();
            }

        }
    }

}
