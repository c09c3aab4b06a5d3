/*
 * Base for the app's activities that ties each screen into shared tracking. onCreate adds the
 * screen to ActivityStack and ActivityRegistry, onResume and onPause update the registry's current
 * screen, and onDestroy removes the screen from both. The static appForeground flag is cleared in
 * onStop when the process is no longer in the foreground, which lets the next onResume detect a
 * return and rebind the push alias. Like BaseFragment, the class saves DDApplication's session
 * fields into the Bundle and restores them in onCreate, and it shares one loading dialog between
 * showLoading and dismissLoading.
 */
package com.cynodor.view;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.igexin.sdk.PushManager;
import com.cynodor.R;
import com.cynodor.callback.BackKeyListener;
import com.cynodor.dialog.LoadingDialog;
import com.cynodor.network.LoginPrefs;
import com.cynodor.view.activity.HomeFragmentActivity;
import com.cynodor.view.widget.FragmentTabHost;

import java.util.List;

public class BaseFragmentActivity extends FragmentActivity {
	private ActivityStack activityTracker = ActivityStack
			.getInstance();
	private LoadingDialog loadingDialog;
	private DDApplication app;
	private AudioManager audioManager;
	/**
	 * Static, so every activity shares it: whichever activity resumes first after the app went to
	 * the background sees false and runs the rebind.
	 */
	public static boolean appForeground = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// super.onCreate runs first, then the activity is registered. An exception at any step
			// is printed and the steps after it, including the restore, are skipped.
			super.onCreate( savedInstanceState );
			activityTracker.addActivity(this);
			audioManager = (AudioManager)getSystemService (Context.AUDIO_SERVICE);
			ActivityRegistry.getInstance().onActivityCreated(this);
			applyStatusBarTint();
			app = (DDApplication) this.getApplication();			
			// Bundle keys mirror those written in onSaveInstanceState. A null Bundle means a fresh
			// start and leaves DDApplication untouched.
			if ( app != null && savedInstanceState != null ) {					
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
	}
	@Override
	protected void onResume() {
		super.onResume();
		ActivityRegistry.getInstance().onActivityResumed(this);
		// Example: pressing Home triggers onStop, isAppInForeground returns false and the flag
		// drops. On return this branch sets the flag back to true. With auto-login on, it calls
		// bindAlias only when the alias saved under bindalias differs from the current user id,
		// then saves that id so later returns skip the call.
		if ( appForeground == false ) {
			appForeground = true;
			if ( isAutoLogin() == true ) {					

				if ( LoginPrefs.getString(this,"bindalias","").equals(app.getUid())) {
				} else {
					PushManager.getInstance().bindAlias(this, app.getUid());
					LoginPrefs.putString(this, "bindalias", app.getUid());
				}					
		    }
			
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityRegistry.getInstance().onActivityPaused(this);		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy(); 
		activityTracker.removeActivity(this);
		ActivityRegistry.getInstance().onActivityDestroyed(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	    // onStop also runs when another of the app's own screens takes over; the process check
	    // keeps the flag true in that case.
	    if (!isAppInForeground()) {               
	         appForeground = false ;               
	    }
	}

	/**
	 * Removes the screen from ActivityStack before finishing; onDestroy later calls removeActivity
	 * again for the same instance.
	 */
	public void exit() {
		activityTracker.removeActivity(this);
		finish();
	}

	public static void launchActivity(Context pkg, Class<?> next) {
		launchActivity(pkg, next, null);
	}

	public static void launchActivity(Context pkg, Class<?> next, Bundle bundles) {
		Intent intent = new Intent(pkg,next);
		if (bundles != null)
			intent.putExtras(bundles);
		pkg.startActivity(intent);
	}
    
    public boolean isAutoLogin() {		
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"AUTO_LOGIN1", false);
	}
    public void showLoading() {
		showLoading(null);
	}
    /**
     * A call while the dialog is showing dismisses it instead, so the method toggles. The title is
     * applied only when the dialog is first built.
     */
    public void showLoading(String title) {
		try {
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(this, title);
				loadingDialog.setOnKeyListener(new BackKeyListener());
			}
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			} else {
				dismissLoading();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * pkg must be a BaseFragmentActivity, or the cast throws ClassCastException.
	 */
	public static void launchForResult(Context pkg, Class<?> next, Bundle bundles,int requestCode) {
		Intent intent = new Intent(pkg,next);
		if (bundles != null)
			intent.putExtras(bundles);
		((BaseFragmentActivity) pkg).startActivityForResult(intent,requestCode);
	}
	public void dismissLoading() {
		try {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen through exit() and returns false, so the event is reported as
		// not consumed. Both volume keys change the music stream, show the system volume panel and
		// return true. Other keys get the default handling.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			exit();
			result = false;
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			app = (DDApplication) this.getApplication();
			// Looked up by the framework tab-host id, so only layouts that contain a tab host also
			// save the selected tab tag under HomeFragmentActivity.tabKey.
			FragmentTabHost mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
			if ( app != null ) {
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
				if ( mTabHost != null ) {
				     outState.putString(HomeFragmentActivity.tabKey, mTabHost.getCurrentTabTag());
				}
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}	    
	}
	
	public boolean isAppInForeground() {
        // Scans running processes for one whose name equals this package and whose importance is
        // IMPORTANCE_FOREGROUND; a null list from ActivityManager counts as background.
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }
	/**
	 * 设置状态栏颜色
	 */
	private void applyStatusBarTint() {
		// Same tint as BaseFragment: from API 22 the status bar turns translucent and
		// SystemBarTintManager paints black_color under it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
		    Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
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
        // Any non-default font scale, such as 1.3 from the system font-size setting, is replaced
        // by a default Configuration whose fontScale is 1. Text sized in sp then renders at the
        // app's own size. Once reset, later calls see 1 and skip the block.
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
            if (Build.VERSION.SDK_INT >= 17) {
                createConfigurationContext(newConfig);
            } else {
                res.updateConfiguration(newConfig, res.getDisplayMetrics());
            }
        }
        return res;
    }
	
}
