/*
 * Two-level picker for a province and then a city, fetched from the server into one list whose
 * adapter is bound to provinceItems. level tracks depth, and each tap raises it before selectItem
 * either requests cities or returns the chosen city. Back, from the title button or the hardware
 * key, lowers level, and goBack refills the list from the cached provinces or cities. The city
 * callback ignores replies that no longer match the current province. A province without cities
 * returns at once, and the result carries two name and code pairs.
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

public class ChoosePlace extends BaseActivity {

	private TextView titleText;
	
	private ListView listView;
	private ImageView backButton;
	private JobListAdapter adapter;
	/**
	 * Backing list of the adapter; it is cleared and refilled per level, followed by
	 * notifyDataSetChanged.
	 */
	protected List<Address> provinceItems = new ArrayList<Address>();
	protected List<Address> provinces = new ArrayList<Address>();
	protected List<Address> cities = new ArrayList<Address>();
	
	/**
	 * 0 while provinces are shown and 1 while cities are shown. A tap on a city raises it to 2,
	 * which returns the result.
	 */
	private int level = 0;
	private String provinceName = "";
	private String provinceCode = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_job);
		initViews();
		// Loading is dismissed in both the response and the error callback of loadProvinces. The
		// city request shows no loading.
		showLoading();
		loadProvinces("1");
	}
	
	private void loadProvinces(String country_id) {
		Map<String,Object> params = new HashMap<>();
		params.put("country_id",country_id);
		String json = RequestSigner.sign(this, params);
		OkHttpUtils.postString()
				.url("https://api.sample-shop.example/v1/province/list/")
				.tag(this)
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(json)
				.build()
				.execute(new FastCallback<ProtocolAddress>(new GsonSerializer()) {
					@Override
					public void onError(Call call, Exception e, int id) {
						dismissLoading();
						NetworkErrorHandler.showNetworkError(id,e.getMessage(),ChoosePlace.this);
					}

					@Override
					public void onResponse(ProtocolAddress result, int id) {
						handleResponse(result,id);
					}

					private void handleResponse(ProtocolAddress result, int id){
						dismissLoading();
						if (result != null) {
							if (result.getCode().equals("0")) {
								try {
									provinces.clear();
									provinces.addAll(result.getData());

									// level is still 0 because the list is empty until this reply
									// arrives.
									selectItem(level, null,null,0);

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
                        NetworkErrorHandler.showNetworkError(id,e.getMessage(),ChoosePlace.this);
                    }

                    @Override
                    public void onResponse(ProtocolAddress result, int id) {
                        handleResponse(result,id);
                    }

                    private void handleResponse(ProtocolAddress result, int id){
                        if (result != null) {
                            if (result.getCode().equals("0")) {
                                try {
                                    // Drops the reply if the user has backed out to provinces or
                                    // moved on to a different province since the request was sent.
                                    if (level != 1 || !province_id.equals(provinceCode)) {
                                        return;
                                    }
                                    cities.clear();
                                    cities.addAll(result.getData());
                                    if(cities.size() > 0){
                                        provinceItems.clear();
                                        provinceItems.addAll(cities);
                                        adapter.notifyDataSetChanged();
                                    }else{
                                        // A province with no cities finishes the picker with an
                                        // empty city name and code.
                                        returnResult(provinceName,"",provinceCode,"");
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
		titleText.setText("地区");
		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
				// level is raised before selectItem reads it. position indexes provinceItems,
				// whose order matches provinces, so selectItem reuses it there.
				level++;
				selectItem(level, provinceItems.get(position).getName(),provinceItems.get(position).getId(),position);
			}

		});
		
		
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
	 * Level 0 shows provinces and clears the chosen province. Level 1 records the province and
	 * requests its cities, leaving the list empty until they arrive. Any higher level means a city
	 * was tapped and returns the result.
	 */
	private void selectItem(int level, String name,String code, int position) {
		try {
			provinceItems.clear();
			if (level == 0) {
				provinceItems.addAll(provinces);
				provinceName = "";
				provinceCode = "";
			} else if (level == 1) {
				provinceName = name;
				provinceCode = code;
				// Reads the id from provinces at the tapped position, which equals code because
				// the list was a copy of provinces.
				loadCities(provinces.get(position).getId());
			} else {
				returnResult(provinceName,name,provinceCode,code);
				return;
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Outside the try, so the scroll to the top is still posted when an exception was caught.
		new Handler().post(scrollToTopTask);
	}
	
	/**
	 * Only the two levels are sent back, under the same extra keys that ChooseAddress uses for its
	 * first two levels.
	 */
	private void returnResult(String provinceName,String cityName,
			String provinceCode,String cityCode){
		Intent intent = new Intent();
		intent.putExtra("key_ont_name", provinceName);
		intent.putExtra("key_two_name", cityName);
		
		intent.putExtra("key_one_code", provinceCode);
		intent.putExtra("key_two_code", cityCode);

		this.setResult(Activity.RESULT_OK, intent);
		exit();
	}
	
	/**
	 * Called with the already-lowered level. Level 0 shows provinces and clears the name, level 1
	 * shows cached cities, and anything else closes the screen.
	 */
	private void goBack(int level) {
		try{
			provinceItems.clear();
			if (level == 0) {
				provinceItems.addAll(provinces);
				provinceName = "";
			} else if (level == 1){
				provinceItems.addAll(cities);
			} else {
				exit();
				return;
			}
			adapter.notifyDataSetChanged();
		}catch (Exception e){
			e.printStackTrace();
		}
		
	}

	Runnable scrollToTopTask = new Runnable() {

		@Override
		public void run() {
			listView.setSelection(0);
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key behaves like the title back button, and false is returned in both branches.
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
