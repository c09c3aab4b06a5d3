/*
 * Base Activity that keeps the application's login fields across recreation, tracks each instance
 * in an ActivityStack, and shares toast, loading-dialog and navigation helpers. onCreate restores
 * the DDApplication fields from the saved Bundle before super.onCreate, and onSaveInstanceState
 * writes the same keys back. A static isActive flag drops to false in onStop once the app leaves
 * the foreground; the next onResume sets it again and may rebind the push alias. Resources are
 * forced back to the default configuration whenever the font scale differs from 1.
 */
package com.cynodor.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.igexin.sdk.PushManager;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.cynodor.R;
import com.cynodor.callback.BackKeyListener;
import com.cynodor.dialog.LoadingDialog;
import com.cynodor.network.LoginPrefs;
import com.cynodor.tools.ToastUtil;

import java.util.List;

public class BaseActivity extends Activity {

    /**
     * Shared by every subclass instance. Only onStop clears it and only onResume sets it back, so
     * it reflects the whole app rather than one activity.
     */
    public static boolean isActive = true;
    /**
     * Key for the auto-login flag in the default SharedPreferences.
     */
    public static final String AUTO_LOGIN = "AUTO_LOGIN1";

    /**
     * 加载对话框
     */
    private LoadingDialog loadingDialog;
    /**
     * 管理activity的工厂
     */
    private ActivityStack activityStack;
    /**
     * 通知管理
     */
    public NotificationManager mNotificationManager;
    /**
     * Assigned in onCreate and onSaveInstanceState. onResume reads the user id from it, which
     * relies on onCreate having run.
     */
    private DDApplication app;

    public BaseActivity() {
        // Fetched at construction, so the stack is ready before onCreate registers this instance.
        activityStack = ActivityStack.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            app = (DDApplication) getApplication();
            // Runs before super.onCreate and inside the try, so a failure here is printed and the
            // restore below is skipped.
            setupStatusBar();
            // 恢复保存的登录信息
            if (app != null && savedInstanceState != null) {
                app.setLoggedIn(savedInstanceState.getBoolean("login"));
                app.setUserId(savedInstanceState.getString("id"));
                app.setNickName(savedInstanceState.getString("nick_name"));
                app.setHeadLarge(savedInstanceState.getString("head_large"));
                app.setHeadMiddle(savedInstanceState.getString("head_middle"));
                app.setHeadLittle(savedInstanceState.getString("head_little"));
                app.setToken(savedInstanceState.getString("token"));
                app.setLoginType(savedInstanceState.getString("login_type"));
                app.setPhone(savedInstanceState.getString("phone"));
                app.setPassword(savedInstanceState.getString("password"));
                app.setStatus(savedInstanceState.getString("status"));
                app.setCityLevel(savedInstanceState.getString("city_level"));
                app.setCityId(savedInstanceState.getString("city_id"));
                app.setLongitude(savedInstanceState.getString("longitude"));
                app.setLatitude(savedInstanceState.getString("latitude"));
                app.setAreaCode(savedInstanceState.getString("area_code"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate and removed again in onDestroy.
        activityStack.addActivity(this);
        app = (DDApplication) getApplication();
        initNotificationManager();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. Adding a field to the app means adding it on
        // both sides.
        super.onSaveInstanceState(outState);
        try {
            app = (DDApplication) getApplication();
            if (app != null) {
                outState.putBoolean("login", app.isLoggedIn());
                outState.putString("id", app.getUid());
                outState.putString("nick_name", app.getNickName());
                outState.putString("head_large", app.getHeadLarge());
                outState.putString("head_middle", app.getHeadMiddle());
                outState.putString("head_little", app.getHeadLittle());
                outState.putString("token", app.getToken());
                outState.putString("login_type", app.getLoginType());
                outState.putString("phone", app.getPhone());
                outState.putString("password", app.getPassword());
                outState.putString("status", app.getStatus());
                outState.putString("city_level", app.getCityLevel());
                outState.putString("city_id", app.getCityId());
                outState.putString("longitude", app.getLongitude());
                outState.putString("latitude", app.getLatitude());
                outState.putString("area_code", app.getAreaCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化通知管理器
     */
    private void initNotificationManager() {
        // Until onCreate reaches this line, mNotificationManager is null.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityStack.removeActivity(this);
        ActivityRegistry.getInstance().onActivityDestroyed(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume after the app went to the background does the push work. Moving
        // between activities leaves isActive true.
        if (!isActive) {
            isActive = true;
            // The stored bindalias value records which user id was last bound. The alias is
            // therefore bound once per user id, and only when auto-login is on.
            if (isAutoLogin() && !LoginPrefs.getString(this, "bindalias", "").equals(app.getUid())) {
                PushManager.getInstance().bindAlias(this, app.getUid());
                LoginPrefs.putString(this, "bindalias", app.getUid());
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Checking the foreground state keeps isActive true when this activity stops because
        // another of the app's activities took over.
        if (!isAppOnForeground())
            isActive = false;
    }


    /**
     * 退出程序
     */
    public void allExit() {
        activityStack.appExit(this);
    }

    public void finishAllActivity() {
        activityStack.finishAllActivity();
    }


    public void finishSingleActivityByClass(Class<?> cls) {
        activityStack.finishActivity(cls);
    }


    /**
     * 退出acitivty
     */
    public void exit() {
        // 把自己从工厂中移出
        activityStack.removeActivity(this);
        finish();
    }

    public void query(String sql, String where) {

    }

    /**
     * （作用：用户按下手机  返回键）
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back finishes the activity through exit(). Every key returns false without calling
            // the superclass handler.
            case KeyEvent.KEYCODE_BACK:
                exit();
                break;
        }
        return false;
    }

    @Override
    public String toString() {
        String acname = this.getClass().getName();
        // Keeps only the simple class name, so com.cynodor.view.LoginActivity becomes
        // LoginActivity.
        if (acname.lastIndexOf(".") > 0) {
            acname = acname.substring(acname.lastIndexOf(".") + 1, acname.length());
        }
        return acname;
    }

    public void setAutoLogin(boolean on) {
        SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes to disk before returning.
        localSharedPreferences.edit().putBoolean(AUTO_LOGIN, on).commit();
    }

    public boolean isAutoLogin() {
        // Defaults to false when the flag was never set.
        return PreferenceManager
                .getDefaultSharedPreferences(this).getBoolean(AUTO_LOGIN, false);
    }

    public static void showActivity(Context context, Class<?> cls) {
        showActivity(context, cls, null);
    }

    public static void showActivity(Context context, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(context, cls);
        // The bundle is optional; null starts the activity with no extras.
        if (bundle != null)
            intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void showActivityForResult(Context context, Class<?> cls, int requestCode) {
        showActivityForResult(context, cls, null, requestCode);
    }

    public static void showActivityForResult(Context context, Class<?> cls, Bundle bundle, int requestCode) {
        Intent intent = new Intent(context, cls);
        if (bundle != null)
            intent.putExtras(bundle);
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, requestCode);
    }

    public void showToast(String content) {
        ToastUtil.showToast(this, content);
    }

    public void showToast(int id) {
        ToastUtil.showToastById(this, id);
    }

    public void showLoading() {
        showLoading(null);
    }

    public void showLoading(String content) {
        try {
            // The dialog and its text are created only once. Content passed in later calls is
            // ignored until dismissLoading clears the field.
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this, content);
                loadingDialog.setOnKeyListener(new BackKeyListener());
            }
            // Acts as a toggle: showLoading("A") shows the dialog, a second call while it is
            // showing dismisses it, and a third call builds a new dialog.
            if (!loadingDialog.isShowing())
                loadingDialog.show();
            else
                dismissLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                // Dropping the reference makes the next showLoading create a fresh dialog with its
                // new text.
                loadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // A null process list counts as background.
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {

            // Returns true only when a process named after the package has foreground importance.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    private void setupStatusBar() {
        int currentSdk = Build.VERSION.SDK_INT;
        // From API 22 the status bar is made translucent and transparent, and the tint manager
        // paints it black. Older versions keep the default.
        if (currentSdk >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            //透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(false);
            tintManager.setStatusBarTintResource(R.color.black_color);
            tintManager.setNavigationBarTintResource(R.color.transparent);
        }
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        // Any font scale other than 1 is reset by replacing the configuration with defaults, so
        // text ignores the system font size. After the update fontScale is 1, and later calls skip
        // this block.
        if (config.fontScale != 1) {//非默认值
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                createConfigurationContext(newConfig);
            } else {
                res.updateConfiguration(newConfig, res.getDisplayMetrics());
            }
        }
        return res;
    }
}
