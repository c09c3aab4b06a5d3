/*
 * Three-level region picker for province, then city, then district, with each level fetched from
 * the server and shown in one list. The adapter is bound to provinceItems, and each level's data
 * is copied into that list. A tap increments level, and selectItem either starts the next fetch
 * or, past districts, returns the chosen names and ids through setResult. Back, from the title
 * button or the hardware key, decrements level, and goBack refills the list from the cached
 * provinces or cities without fetching again. Fetch callbacks drop replies whose level or parent
 * id no longer match, and an empty child list returns the shallower choice at once.
 */
package com.cynodor.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.adapter.JobListAdapter;
import com.cynodor.bean.ProtocolAddress;
import com.cynodor.bean.ProtocolAddress.Address;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.network.GsonSerializer;
import com.cynodor.tools.LogUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.widget.ClickDebounceListener;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

public class ChooseAddress extends BaseActivity {
	private TextView titleText;
	private ListView listView;
	private ImageView backButton;
	private JobListAdapter adapter;
	/**
	 * Backing list of the adapter. It must be cleared and refilled, then followed by
	 * notifyDataSetChanged, since the adapter holds this same list object.
	 */
	protected List<Address> provinceItems = new ArrayList<>();
	/**
	 * Cached per level so that goBack can show provinces or cities again without a request.
	 */
	protected List<Address> provinces = new ArrayList<>();

	protected List<Address> cities = new ArrayList<>();

	protected List<Address> districts = new ArrayList<>();

	protected Map<String, String> selectedNames = new HashMap<>();

	/**
	 * Depth is 0 for provinces, 1 for cities and 2 for districts. It is raised before selectItem,
	 * so tapping a district makes it 3, which returns the result.
	 */
	private int level = 0;
	private String provinceName = "";
	private String cityName = "";

	private String provinceCode = "";
	private String cityCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_job);

		initViews();

		// Requests provinces for country_id "1"; selectItem(0) fills the list once they arrive.
		loadProvinces("1");
	}

	private void loadProvinces(String country_id) {
		Map<String,Object> params = new HashMap<>();
		params.put("country_id",country_id);
		String json = RequestSigner.sign(this, params);
		OkHttpUtils.postString().url("https://api.sample-shop.example/v1/province/list/").tag(this)
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(json)
				.build()
				.execute(new FastCallback<ProtocolAddress>(new GsonSerializer()) {
					@Override
					public void onError(Call call, Exception e, int id) {
						LogUtil.logError("info", e.toString());
						NetworkErrorHandler.showNetworkError(id,e.getMessage(),ChooseAddress.this);
					}

					@Override
					public void onResponse(ProtocolAddress result, int id) {
						handleResponse(result,id);
					}

					private void handleResponse(ProtocolAddress result, int id){
						if (result != null) {
							if (result.getCode().equals("0")) {
								try {
									provinces.clear();
									provinces.addAll(result.getData());

									// level is still 0 here because the list is empty until this
									// reply, so nothing could have been tapped yet.
									selectItem(level, null, null, 0);

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
	}

	private void loadCities(final String province_id) {
		Map<String,Object> params = new HashMap<>();
		params.put("province_id",province_id);
		String json = RequestSigner.sign(this, params);
		OkHttpUtils.postString().url("https://api.sample-shop.example/v1/city/list/").tag(this)
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(json)
				.build()
				.execute(new FastCallback<ProtocolAddress>(new GsonSerializer()) {
					@Override
					public void onError(Call call, Exception e, int id) {
						LogUtil.logError("info", e.toString());
						NetworkErrorHandler.showNetworkError(id,e.getMessage(),ChooseAddress.this);
					}

					@Override
					public void onResponse(ProtocolAddress result, int id) {
						handleResponse(result,id);
					}

					private void handleResponse(ProtocolAddress result, int id){
						if (result != null) {
							if (result.getCode().equals("0")) {
								try {
									// Drops stale replies. For example, if the user taps province
									// A, goes back and taps B, A's reply fails the provinceCode
									// check, and after backing out to level 0 the level check
									// fails.
									if (level != 1 || !province_id.equals(provinceCode)) {
										return;
									}
									cities.clear();
									cities.addAll(result.getData());
									// A province with no cities ends the picker with the province
									// filled in and empty city and district values.
									if(cities.size() > 0){
										provinceItems.clear();
										provinceItems.addAll(cities);
										adapter.notifyDataSetChanged();
									}else{
										returnResult(provinceName,"","",provinceCode,"","");
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
	}

	private void loadDistricts(final String city_id) {
		Map<String,Object> params = new HashMap<>();
		params.put("city_id",city_id);
		String json = RequestSigner.sign(this, params);
		OkHttpUtils.postString().url("https://api.sample-shop.example/v1/district/list/").tag(this)
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(json)
				.build()
				.execute(new FastCallback<ProtocolAddress>(new GsonSerializer()) {
					@Override
					public void onError(Call call, Exception e, int id) {
						LogUtil.logError("info", e.toString());
						NetworkErrorHandler.showNetworkError(id,e.getMessage(),ChooseAddress.this);
					}

					@Override
					public void onResponse(ProtocolAddress result, int id) {
						handleResponse(result,id);
					}

					private void handleResponse(ProtocolAddress result, int id){
						if (result != null) {
							if (result.getCode().equals("0")) {
								try {
									// Same stale check one level down, keyed on the chosen city
									// id.
									if (level != 2 || !city_id.equals(cityCode)) {
										return;
									}
									districts.clear();
									districts.addAll(result.getData());
									if(districts.size() > 0){
										provinceItems.clear();
										provinceItems.addAll(districts);
										adapter.notifyDataSetChanged();
									}else{
										returnResult(provinceName,cityName,"",provinceCode,cityCode,"");
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				});

	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.back);
		titleText = (TextView) findViewById(R.id.title_center);

		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// level is raised before selectItem reads it. position indexes provinceItems,
				// which holds the same order as provinces or cities, so selectItem can reuse it on
				// those lists.
				level++;
				selectItem(level, provinceItems.get(position).getName(),provinceItems.get(position).getId(),position);
			}

		});

		titleText.setText("地区");
		adapter = new JobListAdapter(this, provinceItems);
		listView.setAdapter(adapter);

		backButton.setOnClickListener(backClickListener);

	}

	ClickDebounceListener backClickListener = new ClickDebounceListener() {

		@Override
		public void onDebouncedClick(View view) {

			int viewId = view.getId();
			switch (viewId) {
				case R.id.back:
					if (level == 0) {
						exit();
					} else {
						level--;
						goBack(level);
					}
					break;
			}

		}
	};

	/**
	 * 选择列表项
	 */
	private void selectItem(int level, String name,String code, int position) {
		// The list is cleared at once, so it stays empty between a tap and the reply for the next
		// level.
		provinceItems.clear();
		if (level == 0) {
			provinceItems.addAll(provinces);
			provinceName = "";
			cityName = "";

			provinceCode = "";
			cityCode = "";

		}else if(level == 1){
			provinceName = name;
			provinceCode = code;

			cityName = "";
			cityCode = "";

			// Takes the id from provinces at the same position. This matches code because
			// provinceItems was a copy of provinces when the tap happened.
			loadCities(provinces.get(position).getId());
		} else if(level == 2){
			cityName = name;

			cityCode = code;

			loadDistricts(cities.get(position).getId());
		}else{
			// Level 3 or more means a district was tapped, so name and code complete all three
			// levels of the result.
			returnResult(provinceName,cityName,name,provinceCode,cityCode,code);
			return;
		}
		adapter.notifyDataSetChanged();
		// Posted so the scroll to the first row runs after this pass of the message loop.
		new Handler().post(scrollToTopTask);
	}

	/**
	 * 地区信息回传
	 * @param provinceName 省名
	 * @param cityName 市名
	 * @param districtName 区县名
	 * @param provinceCode 省id
	 * @param cityCode 市id
	 * @param districCode 区县id
	 */
	private void returnResult(String provinceName,String cityName,String districtName,
							  String provinceCode,String cityCode,String districCode){
		// Empty strings mark levels the user never reached because the region had no children.
		Intent intent = new Intent();
		intent.putExtra("key_ont_name", provinceName);
		intent.putExtra("key_two_name", cityName);
		intent.putExtra("key_three_name", districtName);

		intent.putExtra("key_one_code", provinceCode);
		intent.putExtra("key_two_code", cityCode);
		intent.putExtra("key_three_code", districCode);
		this.setResult(Activity.RESULT_OK, intent);
		exit();
	}

	/**
	 * 返回上一级列表
	 */
	private void goBack(int level) {
		// Receives the already-decremented level. Going to 0 shows provinces again and clears both
		// names, going to 1 shows the cached cities, and any other level closes the screen. Codes
		// are left as they are here, and the next selectItem overwrites them.
		provinceItems.clear();
		if (level == 0) {
			provinceItems.addAll(provinces);
			provinceName = "";
			cityName = "";
		}  else if (level == 1) {
			cityName = "";
			provinceItems.addAll(cities);
		} else {
			exit();
			return;
		}
		adapter.notifyDataSetChanged();

	}

	Runnable scrollToTopTask = new Runnable() {

		@Override
		public void run() {
			listView.setSelection(0);
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key does the same as the title back button, and false is returned in every
		// case.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (level == 0) {
				exit();
			} else {
				level--;
				goBack(level);
			}
			return false;
		}
		return false;

	}
}
