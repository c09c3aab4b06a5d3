/*
 * Lets the user pick a city from a lettered list or by search and returns the choice to the caller
 * as an activity result. onCreate builds the views, which also starts a location request, then
 * fills the shared allCities, historyCities and hotCities lists either from the local CityDao
 * store or, when that store is empty, by fetching the area list from the server and saving it
 * there first. A letter-to-row index in cityLetterIndex, cached in preferences under "city_pin",
 * lets the side letter bar jump the list. Picking a row records it as history, sets the result and
 * finishes.
 */
package com.cynodor.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.cynodor.R;
import com.cynodor.account.CityDao;
import com.cynodor.adapter.AreaAdapter;
import com.cynodor.adapter.CityListAdapter;
import com.cynodor.bean.ProtocolLocation;
import com.cynodor.request.RequestSigner;
import com.cynodor.request.json.JsonUtil;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.LocationReporter;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.tools.StringUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.SideLetterBar;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

public class CityPickerActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Static reference set to the most recently created instance in onCreate.
	 */
	public static CityPickerActivity currentActivity = null;
	/**
	 * Rows 0 to 2 are always the placeholder rows added in initViews, so loaded cities are
	 * appended after them and every index into this list counts those three rows.
	 */
	private ArrayList<ProtocolLocation.Data.AreaArr> allCities = new ArrayList<>();
	private ArrayList<ProtocolLocation.Data.AreaArr> historyCities = new ArrayList<>();
	private ArrayList<ProtocolLocation.Data.AreaArr> hotCities = new ArrayList<>();
	private ListView cityListView;
	private CityListAdapter cityAdapter;
	private SideLetterBar sideLetterBar;
	/**
	 * Maps an index letter to the first allCities position carrying it. The same map is handed to
	 * CityListAdapter, so filling it in place is what the adapter sees.
	 */
	private HashMap cityLetterIndex = new HashMap<>();
	private ListView searchResultListView;
	private AreaAdapter searchResultAdapter;
	private EditText searchEditText;
	/**
	 * Set true only after a server response has been fully saved and indexed; set false on a
	 * network error.
	 */
	private boolean citiesLoaded = false;
	private ViewGroup emptyView;
	private ImageView backButton;
	private InputMethodManager inputMethodManager;
	private CityDao areaManager;
	private AMapLocationClientOption locationOption = null;
	private AMapLocationClient locationClient = null;
	private DDApplication app;
	ProtocolLocation protocolLocation = new ProtocolLocation();
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		setContentView(R.layout.cp_activity_city_list);
		// Must run before the isCityEmpty check, because initViews creates areaManager.
		initViews();
		app = (DDApplication) getApplication();
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// A non-empty local store is read straight away; otherwise the list waits on the network
		// request, under a loading indicator that the response or error callback dismisses.
		if (!areaManager.isCityEmpty(CityPickerActivity.this)) {
			//初始化数据
			loadCities();
		} else {
			showLoading();
			requestCityList(app.getToken());
		}
	}

	/**
	 * Builds a new client and option on each call. onLocateRetry later reuses the client and
	 * option stored here, so this must run before any retry.
	 */
	private void startLocation() {
		locationClient = new AMapLocationClient(this);
		locationOption = new AMapLocationClientOption();
		locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		locationOption.a(true);
		locationOption.b(false);
		locationClient.setLocationOption(locationOption);
		locationClient.setLocationListener(new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation aMapLocation) {
				if (aMapLocation != null) {
					// Only a result whose c() is 0 is parsed; any other value is passed to the
					// adapter as the second argument with code 666 and empty place names.
					if (aMapLocation.c() == 0) {
						//可在其中解析amapLocation获取相应内容。
						String country = aMapLocation.e();
						String province = aMapLocation.h();
						String city = aMapLocation.i();
						String district = aMapLocation.j();
						// When the country string is empty, the adapter gets code 666 with 12 and
						// empty names instead of the place fields.
						if (!StringUtil.isEmpty(country)) {
							cityAdapter.setLocation(888, 0, country, province, city, district);
						} else {
							cityAdapter.setLocation(666, 12, "", "", "", "");
						}
					} else {
						//定位失败  显示点击重试的标记
						cityAdapter.setLocation(666, aMapLocation.c(), "", "", "", "");
					}
				}
			}
		});
		locationClient.a();
	}


	/**
	 * Posts the signed token to the area endpoint. The request is tagged with this activity so
	 * onDestroy can cancel it.
	 */
	private void requestCityList(String token) {
		Map<String, Object> params = new HashMap<>();
		params.put("token", token);
		OkHttpUtils
				.postString()
				.url("https://api.city-app.example/v1/area/location/")
				.tag(this)
				.mediaType(MediaType.parse("text/plain; charset=utf-8"))
				.content(RequestSigner.sign(this, params))
				.build()
				.execute(new FastCallback(new GsonSerializer()) {
					@Override
					public void onResponse(Object response, int id) {
						handleLocationResponse((ProtocolLocation) response, id);
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						// The loading indicator is dismissed on both paths, so an error never
						// leaves it showing.
						dismissLoading();
						citiesLoaded = false;
						NetworkErrorHandler.showNetworkError(id, e.getMessage(), CityPickerActivity.this);
					}

					// On code "0", saves the server areas to the store and then reads history and
					// all cities back from it, so the lists reflect the store rather than the raw
					// response. Hot cities are picked here by is_hot equal to "1", while
					// loadCities asks the store for them. Any exception skips the remaining steps,
					// leaving citiesLoaded false.
					public void handleLocationResponse(ProtocolLocation result, int id) {
						if (result != null && result.getCode().equals("0")) {
							try {
								areaManager.saveCities(CityPickerActivity.this, app, result.getData().getAreaArr());
								//读取最近访问的城市数据
								historyCities.addAll(areaManager.getHistoryCities(CityPickerActivity.this, ""));
								//加载全部城市数据
								allCities.addAll(areaManager.getAllCities(CityPickerActivity.this));
								// 添加热门城市列表
								for (int i = 0; i < allCities.size(); i++) {
									if ("1".equals(allCities.get(i).getIs_hot())) {
										hotCities.add(allCities.get(i));
									}
								}
								// 更新右侧边栏最近访问城市列表数据
								sideLetterBar.setmHistoryCities(historyCities);
								// 初始化城区数据索引
								saveCityIndex();
								citiesLoaded = true;
								cityAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Runs whatever the result code was, including a null result.
						dismissLoading();
					}
				});
	}

	/**
	 * Reads everything from the local store. The letter index is taken from the "city_pin"
	 * preference when present and rebuilt only when it is missing.
	 */
	private void loadCities() {
		try {
			//读取最近访问的城市数据
			historyCities.addAll(areaManager.getHistoryCities(this, ""));
			//更新右侧边栏最近访问城市列表数据
			sideLetterBar.setmHistoryCities(historyCities);
			// 添加热门城市列表数据
			hotCities.addAll(areaManager.getHotCities(this));
			//加载全部城市数据
			allCities.addAll(areaManager.getAllCities(this));
			// 初始化城区数据索引
			String index = LoginPrefs.getString(this, "city_pin", "");
			// The cached map is copied into cityLetterIndex rather than replacing it, so the
			// adapter keeps the same map object.
			if (!StringUtil.isEmpty(index)) {
				Map jsonObject = JsonUtil.toMap(index);
				cityLetterIndex.putAll(jsonObject);
			} else {
				saveCityIndex();
			}
			cityAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records a letter only where it differs from the previous row's letter, so each letter maps
	 * to its first row. For index letters "A", "A", "B" at positions 3, 4 and 5, the map gets A→3
	 * and B→5. Failures are printed and leave the map partly filled.
	 */
	private void saveCityIndex() {
		try {
			for (int i = 0; i < allCities.size(); i++) {
				String currentIndex = LocationReporter.getIndexLetter(allCities.get(i).getLetter());
				String previousIndex = (i >= 1) ? LocationReporter.getIndexLetter(allCities.get(i - 1).getLetter()) : "";
				if (!TextUtils.equals(currentIndex, previousIndex)) {
					cityLetterIndex.put(currentIndex, i);
				}
			}
			// Saved so the next loadCities can skip this scan.
			LoginPrefs.putString(this, "city_pin", JSON.toJSONString(cityLetterIndex));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		areaManager = new CityDao();
		cityListView = (ListView) findViewById(R.id.listview_all_city);
		cityAdapter = new CityListAdapter(this, cityLetterIndex, allCities, historyCities, hotCities);
		cityListView.setAdapter(cityAdapter);

		// Three header rows inserted before any data is loaded. They sit in allCities itself, so
		// saveCityIndex scans them too.
		allCities.add(0, protocolLocation.new Data().new AreaArr("定位"));
		allCities.add(1, protocolLocation.new Data().new AreaArr("历史"));
		allCities.add(2, protocolLocation.new Data().new AreaArr("热门"));

		searchResultListView = (ListView) findViewById(R.id.listview_search_result);
		// Starts with no areas; the search watcher fills it with replaceAreas.
		searchResultAdapter = new AreaAdapter(this, null);
		searchResultListView.setAdapter(searchResultAdapter);
		searchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ProtocolLocation.Data.AreaArr city = searchResultAdapter.getAreaAt(position);
				selectCity(city.getName(), city.getId(), city.getLevel());
			}
		});

		//右侧字母栏切换时滚动到对应位置
		sideLetterBar = (SideLetterBar) findViewById(R.id.side_letter_bar);
		sideLetterBar.setOnLetterChangedListener(new SideLetterBar.OnLetterChangedListener() {
			@Override
			public void onLetterChanged(String letter) {
				// The "历史" letter is ignored while there are no history cities; any other letter
				// scrolls the list.
				if (historyCities.size() > 0 || !("历史".equals(letter))) {
					int position = cityAdapter.getPositionForLetter(letter);
					// An adapter position of -1 scrolls to row 1, and a position of 1 scrolls to
					// row 2; other positions are used as given.
					if (position == -1) {
						position = 1;
					} else if (position == 1) {
						position = 2;
					}
					cityListView.setSelection(position);
				}
			}
		});

		searchEditText = (EditText) findViewById(R.id.search_edit);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String keyword = s.toString();
				// An empty query hides both the results and the empty view. A non-empty one shows
				// the results list and queries the store on each edit, showing the empty view when
				// nothing matches.
				if (TextUtils.isEmpty(keyword)) {
					emptyView.setVisibility(View.GONE);
					searchResultListView.setVisibility(View.GONE);
				} else {
					searchResultListView.setVisibility(View.VISIBLE);
					List<ProtocolLocation.Data.AreaArr> result = areaManager.searchCities(CityPickerActivity.this, keyword);
					if (result == null || result.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.GONE);
						searchResultAdapter.replaceAreas(result);
					}
				}
			}
		});
		// Found after the watcher is registered; the watcher reads it only when text changes,
		// after initViews has returned.
		emptyView = (ViewGroup) findViewById(R.id.empty_view);
		backButton = (ImageView) findViewById(R.id.back);
		backButton.setOnClickListener(this);

		cityAdapter.setOnCitySelectListener(new CityListAdapter.CityPickerListener() {
			@Override
			public void onCitySelected(String name, String city_id, String city_level) {
				selectCity(name, city_id, city_level);
			}

			@Override
			public void onLocateRetry() {
				// Sets the adapter's location row to code 111 with 12, then restarts the existing
				// client with the same option.
				cityAdapter.setLocation(111, 12, "", "", "", "");
				locationClient.setLocationOption(locationOption);
				locationClient.a();
			}
		});
		startLocation();
	}

	/**
	 * Stores the pick as a history city before returning name, id and level under the "cityname",
	 * "city_id" and "city_level" extras.
	 */
	private void selectCity(String cityname, String city_id, String city_level) {
		areaManager.saveHistoryCity(this, app, cityname, city_id, city_level);
		Intent data = new Intent();
		data.putExtra("cityname", cityname);
		data.putExtra("city_id", city_id);
		data.putExtra("city_level", city_level);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			exit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 销毁定位
		if (null != locationClient) {
			// The client exists only once startLocation has run, hence the null check.
			locationClient.b();
		}
		// Drops pending requests tagged with this activity, so their callbacks do not run against
		// the destroyed views.
		OkHttpUtils.getInstance().cancelTag(CityPickerActivity.this);
	}
}
