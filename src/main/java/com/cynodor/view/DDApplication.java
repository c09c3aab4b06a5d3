/*
 * Process-wide holder of the signed-in user's session fields and the chosen city and location,
 * kept in memory and read through getters by the rest of the app. BaseFragment and
 * BaseFragmentActivity copy these fields into saved state and back. clearUserData resets the
 * account fields while leaving city and location. onCreate checks the database and installs the
 * shared OkHttp client, and getResources pins the font scale to the default for the whole
 * application.
 */
package com.cynodor.view;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.tencent.bugly.crashreport.CrashReport;
import com.cynodor.account.DatabaseHelper;
import com.cynodor.network.TokenRefreshInterceptor;
import com.cynodor.tools.StringUtil;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class DDApplication extends Application {
	private String token;
	private String userId;
	private String phone;
	private String password;
	private String nickName;
	private String headLarge;
	private String headMiddle;
	private String headLittle;
	private String status;
	private String loginType;
	private String cityLevel;
	private String cityId;
	private boolean loggedIn = false;
	/**
	 * Connect timeout in milliseconds: 30 * 1000 = 30000, that is 30 seconds, passed to the OkHttp
	 * builder in onCreate.
	 */
	private int timeout = 30*1000;
	private String longitude;
	private String latitude;
	private String address;
	private String locationName;
	private String areaCode;

    public String getAreaCode() {
        // Strips every plus sign, so "+86" becomes "86". When StringUtil.isEmpty reports the code
        // empty, an empty string is returned instead of null.
        if (!StringUtil.isEmpty(areaCode))
            return areaCode.replace("+", "");
        return "";
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}	

	public String getCityLevel() {
		return cityLevel;
	}
	public void setCityLevel(String cityLevel) {
		this.cityLevel = cityLevel;
	}
	public String getCityId() {
		return cityId;
	}
	public void setCityId(String cityId) {
		this.cityId = cityId;
	}
		
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	public boolean isLoggedIn() {
		return loggedIn;
	}
	public String getLoginType() {
		return loginType;
	}

	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}
	public void setLoggedIn(boolean login) {		
		this.loggedIn = login;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	// Not getUserId: Context has a hidden int getUserId() of its own.
	public String getUid() {
		return userId;
	}
	public void setUserId(String id) {
		this.userId = id;
	}
	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}	
	public String getHeadLarge() {
		return headLarge;
	}

	public void setHeadLarge(String headLarge) {
		this.headLarge = headLarge;
	}

	public String getHeadMiddle() {
		return headMiddle;
	}
	public void setHeadMiddle(String headMiddle) {
		this.headMiddle = headMiddle;
	}
	public String getHeadLittle() {
		return headLittle;
	}

	public void setHeadLittle(String headLittle) {
		this.headLittle = headLittle;
	}
	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	@Override
	public void onCreate() {
		super.onCreate();		
		DatabaseHelper.checkDatabaseVersion(this.getApplicationContext());			
		try {
			// With retryOnConnectionFailure(false), a failed connection surfaces as an error
			// instead of being retried. Once initClient installs this client, requests made
			// through OkHttpUtils pass through TokenRefreshInterceptor.
			OkHttpClient okHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(false)
		        .connectTimeout(timeout, TimeUnit.MILLISECONDS)
		        .addInterceptor(new TokenRefreshInterceptor(this.getApplicationContext()))
		        .build();
			OkHttpUtils.initClient(okHttpClient);
		} catch (Exception e) {			
			e.printStackTrace();
		}
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
	}


    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // A non-default font scale from the system, such as 1.15, is reset through getResources
        // before the change is passed on to super.
        if (configuration.fontScale != 1)//非默认值
            getResources();
        super.onConfigurationChanged(configuration);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Same reset as BaseFragmentActivity.getResources, applied at the application level so
        // work done with the application Context also sees fontScale 1.
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
            if (Build.VERSION.SDK_INT >= 17) {
                createConfigurationContext(newConfig);
            } else {
                res.updateConfiguration(newConfig, res.getDisplayMetrics());
            }
        }
        return res;
    }

    public void clearUserData(){
		// Resets only the account fields. City level, city id, longitude, latitude, address and
		// location name are kept, so the chosen location stays after the user data is cleared.
		token = null;
		userId = null;
		phone = null;
		password = null;
		nickName = null;
		headLarge = null;
		headMiddle = null;
		headLittle = null;
		loginType = null;
		status = null;
		loggedIn = false;
		areaCode = null;
	}
}
