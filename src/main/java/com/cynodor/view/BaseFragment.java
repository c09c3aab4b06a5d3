/*
 * Base for the app's fragments that carries DDApplication's login and location fields across a
 * recreated process. onSaveInstanceState copies these fields into the Bundle under fixed keys, and
 * onCreate copies them back when a saved Bundle arrives. The fragment also tints the status bar on
 * creation and keeps one loading dialog that showLoading and dismissLoading share. Static helpers
 * build Intents to start other screens. Each key written in onSaveInstanceState must match the key
 * read in onCreate, or that field comes back null.
 */
package com.cynodor.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.cynodor.R;
import com.cynodor.callback.BackKeyListener;
import com.cynodor.dialog.LoadingDialog;

public class BaseFragment extends Fragment {
	/**
	 * Created lazily by showLoading and set back to null by dismissLoading, so each show after a
	 * dismiss builds a new dialog.
	 */
	private LoadingDialog loadingDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception, such as a ClassCastException when the application is not a DDApplication,
		// is printed and swallowed. The remaining restore and tint steps are then skipped, but
		// super.onCreate below still runs.
		try {
			DDApplication app = (DDApplication) getActivity().getApplication();
			applyStatusBarTint();
			// A null Bundle means a fresh start, so the in-memory fields are left as they are.
			// Keys missing from a saved Bundle restore as null, or as false for login.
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
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			DDApplication app = (DDApplication) getActivity().getApplication();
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
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}		
	    
	}

	public boolean isAutoLogin() {		
		return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
				"AUTO_LOGIN1", false);
	}
	public static void launchActivity(Context pkg, Class<?> next) {
		launchActivity(pkg, next, null);
	}
    
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets a non-activity Context such as the application start the screen,
	 * and FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps the task it starts out of the recent-apps list.
	 */
	public static void launchActivity(Context pkg, Class<?> next, Bundle bundles) {
		Intent intent = new Intent(pkg,next);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		if (bundles != null)
			intent.putExtras(bundles);
		pkg.startActivity(intent);
	}

	public void showLoading() {
		showLoading(null);
	}

	/**
	 * Acts as a toggle: a call while the dialog is hidden shows it, and a call while it is showing
	 * dismisses it instead. The title is used only when the dialog is first built.
	 */
	public void showLoading(String title) {
		try {
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(this.getActivity(), title);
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
    
	public static void launchForResult(Context pkg, Class<?> next, int requestCode) {
		launchForResult(pkg, next, null, requestCode);
	}
	/**
	 * pkg must be a FragmentActivity, or the cast throws ClassCastException. The result returns to
	 * that activity's onActivityResult, not to this fragment.
	 */
	public static void launchForResult(Context pkg, Class<?> next, Bundle bundles,int requestCode) {
		Intent intent = new Intent(pkg,next);
		if (bundles != null)
			intent.putExtras(bundles);
		((FragmentActivity) pkg).startActivityForResult(intent,requestCode);
	}

	@Override
	public void onPause() {
		super.onPause();	
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();		
	}
	/**
	 * 设置状态栏颜色
	 */
	private void applyStatusBarTint() {
		// Runs only on API 22 and above: the status bar is made translucent and
		// SystemBarTintManager draws black_color behind it, while the navigation bar gets no tint.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1){
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			SystemBarTintManager tintManager = new SystemBarTintManager(getActivity());
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setNavigationBarTintEnabled(false);
			tintManager.setStatusBarTintResource(R.color.black_color);
			tintManager.setNavigationBarTintResource(R.color.transparent);
		}
	}
}
