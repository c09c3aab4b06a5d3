/*
 * Drives a sectioned city picker. Positions 0, 1 and 2 are fixed header rows (located city,
 * history grid, hot grid), and positions from 3 up are city rows with letter headers.
 * `setLocation` stores the locating state and address parts, then rebinds; in the success state
 * the header row posts those parts to a server and shows the returned city name, keeping its id
 * and level. Selections from any section, and retry taps after a failure, go to the
 * `CityPickerListener` given to `setOnCitySelectListener`. `getPositionForLetter` turns a
 * side-index letter into a list position using the caller's `letterIndexes` map.
 */
package com.cynodor.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.bean.ProtocolLocation.Data.AreaArr;
import com.cynodor.bean.ProtocolLocationCity;
import com.cynodor.dialog.LocationFailedDialog;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.LocationReporter;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.tools.LogUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.widget.MyGridView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * 带侧边栏拼音索引的城市列表adapter
 * 
 * 
 */
public class CityListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	/**
	 * The list's size sets the row count, including the three header positions, so its first three
	 * entries are never drawn as cities.
	 */
	private List<AreaArr> cities;
	private List<AreaArr> hotCitys;
	private List<AreaArr> historyCities;
	private HashMap<String, Integer> letterIndexes;
	private BaseActivity activity;
	private int locationState = 111; // 定位的状态，111-正在定位；666-定位失败；888-定位成功
	private String city;
	private String province;
	private String country;
	private String district;
	/**
	 * Filled from a successful `locateCity` response; until then, tapping the located row in the
	 * success state passes these initial values to `onCitySelected`.
	 */
	private String cityId = "";
	private String cityLevel = "";
	private String cityName = "";
	/**
	 * Only 12, 13 and 4 produce a notice in the failure state; other codes just show the failed
	 * text.
	 */
	private int errorCode=0;
	private CityGridAdapter historyAdapter;
	private CityGridAdapter hotAdapter;
	/**
	 * True means a failure notice may still be shown. It turns false after one is shown, so
	 * rebinding row 0 doesn't repeat it, and back to true when the user taps retry.
	 */
	private boolean suppressDialog = true;

	public static class ViewHolder {
		TextView tvLetter;
		TextView tvTitle;
	}

	public CityListAdapter(Context context,
			HashMap<String, Integer> letterIndexes, List<AreaArr> cities,
			List<AreaArr> historyCities, List<AreaArr> hotCitys) {
		this.context = context;
		this.activity = (BaseActivity) context;
		this.cities = cities;
		this.historyCities = historyCities;
		this.hotCitys = hotCitys;
		inflater = LayoutInflater.from(context);
		this.letterIndexes = letterIndexes;
	}

	/**
	 * `notifyDataSetChanged` makes the list rebind row 0, which is where the new state is
	 * rendered.
	 */
	public void setLocation(int state, int errorCode,String country, String province, String city,
			String district) {
		this.locationState = state;
		this.city = city;
		this.country = country;
		this.province = province;
		this.district = district;
		this.errorCode = errorCode;
		this.notifyDataSetChanged();
	}

	/**
	 * The fixed label maps to position 1; any other letter is looked up in `letterIndexes`, and a
	 * letter with no entry gives -1, which the caller must treat as no match.
	 */
	public int getPositionForLetter(String letter) {
		LogUtil.logError("info", "letter:" + letter);
		int position = -1;
		if ("热门".equals(letter)) {
			position = 1;
		} else {
			Integer integer = letterIndexes.get(letter);
			if (integer == null) {
				// 如果没有则返回-1
				position = -1;
			} else {
				position = integer.intValue();
			}
		}
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		// Example: positions 0, 1 and 2 each get their own type, while 3, 4, 5 and so on all share
		// type 3. Only city rows are recycled among each other, and this must stay within the
		// count of 4 from `getViewTypeCount`.
		return position >= 3 ? 3 : position;
	}

	@Override
	public int getCount() {
		return cities == null ? 0 : cities.size();
	}

	@Override
	public Object getItem(int position) {
		return getCity(position);
	}

	public AreaArr getCity(int position) {
		return cities == null ? null : cities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		switch (type) {
		case 0:
			// Row 0 reuses its view, but the status switch below runs on every bind.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cp_view_locate_city,
						parent, false);
			}
			final ViewGroup btnLocate = (ViewGroup) convertView
					.findViewById(R.id.layout_locate);
			final TextView tvLocatedCity = (TextView) convertView
					.findViewById(R.id.tv_located_city);
			// 设置定位状态
			switch (this.locationState) {
			case 111:
				tvLocatedCity.setText(context
						.getString(R.string.cp_locating));
				break;
			case 666:
				if(suppressDialog){
					if(errorCode == 12){
					LocationFailedDialog location_faildDialog=new LocationFailedDialog(context, context.getResources().getString(R.string.location_hint));
					location_faildDialog.show();
					suppressDialog = false;
					}else if(errorCode == 13){
						LocationFailedDialog location_faildDialog=new LocationFailedDialog(context, context.getResources().getString(R.string.location_hint_13));
						location_faildDialog.show();
						suppressDialog = false;
					}else if(errorCode == 4){
						ToastUtil.showToast(context, "网络连接失败");
						suppressDialog = false;
					}
				}
				tvLocatedCity.setText(R.string.cp_located_failed);
				break;
			case 888:
				// Each bind in the success state sends a new request; the label is updated when
				// the response arrives.
				this.locateCity(tvLocatedCity, country, province, city, district);
				break;
			default:
				break;
			}
			btnLocate.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap in the failure state re-allows the notice and asks for a retry; in the
					// success state it reports the stored name, id and level. While locating it
					// does nothing.
					if (CityListAdapter.this.locationState == 666) {
						if (callback != null) {
							suppressDialog = true;
							callback.onLocateRetry();
						}
					} else if (CityListAdapter.this.locationState == 888) {
						if (callback != null) {
							callback.onCitySelected(cityName,cityId,cityLevel);
						}
					}
				}
			});
			break;
		case 1:
			// Rows 1 and 2 ignore `convertView` and inflate a fresh layout plus a new grid adapter
			// on each bind.
			convertView = inflater.inflate(R.layout.cp_view_history_city,
					parent, false);
			// With no history entries the section is hidden and the row returned before any grid
			// or listener is set up.
			if (historyCities.size() <= 0) {// 没有历史城市时隐藏该布局
				LinearLayout llhistory=(LinearLayout)convertView.findViewById(R.id.history_city_ll);
				llhistory.setVisibility(View.GONE);
				return convertView;
			}
			// 「历史城市」网格
			MyGridView history_GridView = (MyGridView) convertView
					.findViewById(R.id.gridview_history_city);
			historyAdapter = new CityGridAdapter(context, historyCities);

			history_GridView.setAdapter(historyAdapter);
			history_GridView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (CityListAdapter.this.callback != null) {
						// The grid's position indexes `historyCities` directly, so the grid
						// adapter must show that list in the same order.
						CityListAdapter.this.callback.onCitySelected(
								historyCities.get(position).getName(), historyCities.get(position).getId(), historyCities.get(position).getLevel());
					}
				}
			});
			break;
		case 2:
			convertView = inflater.inflate(R.layout.cp_view_hot_city, parent,
					false);
			// 「热门城市」网格
			MyGridView hot_GridView = (MyGridView) convertView
					.findViewById(R.id.gridview_hot_city);
			// Same pattern as the history grid, indexed into `hotCitys`.
			hotAdapter = new CityGridAdapter(context, hotCitys);

			hot_GridView.setAdapter(hotAdapter);
			hot_GridView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (CityListAdapter.this.callback != null) {
						CityListAdapter.this.callback.onCitySelected(
								hotCitys.get(position).getName(), hotCitys.get(position).getId(), hotCitys.get(position).getLevel());
					}
				}
			});
			break;
		case 3:
			final ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cp_item_city_listview,
						parent, false);
				holder = new ViewHolder();
				holder.tvLetter = (TextView) convertView
						.findViewById(R.id.tv_item_city_listview_letter);
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.tv_item_city_listview_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position >= 3) {
				final String city = cities.get(position).getName();
				holder.tvTitle.setText(city);
				// The letter header shows on the first city row and wherever the index letter
				// differs from the previous entry's. Example: previous "A" and current "B" shows
				// "B"; previous "B" and current "B" hides it.
				String currentStr = LocationReporter.getIndexLetter(cities.get(position).getLetter());

				String previewStr = "";
				if (position >= 3)
					previewStr = LocationReporter.getIndexLetter(cities.get(position - 1).getLetter());
				// Set again on every bind so a recycled row reports its current city's id and
				// level.
				holder.tvTitle.setOnClickListener(new OnClickListener() {// 城市名点击
							@Override
							public void onClick(View v) {
								if (callback != null)
									callback.onCitySelected(city, cities.get(position).getId(), cities.get(position).getLevel());
							}
						});
				// Position 3 is forced visible because the entry before it belongs to a header
				// row.
				if (position == 3) {// 第一个城市名上的字母
					holder.tvLetter.setVisibility(View.VISIBLE);
					holder.tvLetter.setText(currentStr);
				} else if (!TextUtils.equals(currentStr, previewStr)) {
					holder.tvLetter.setVisibility(View.VISIBLE);
					holder.tvLetter.setText(currentStr);
				} else {
					holder.tvLetter.setVisibility(View.GONE);
				}
			}
			break;
		}
		return convertView;
	}

	/**
	 * Sends the four address parts as a signed text body in a POST request tagged with this
	 * adapter. The JSON reply is parsed into `ProtocolLocationCity`. On success it stores the city
	 * id, level and name and writes the name into the given label; errors are logged and passed to
	 * `NetworkErrorHandler` with the activity.
	 */
	private void locateCity(final TextView locatedcity, String country, String province, 
			String city, String district){
		Map<String,Object> params=new HashMap<String,Object>();
		params.put("country", country);
		params.put("province", province);
		params.put("city", city);
		params.put("district", district);
		String sign=RequestSigner.sign(context, params);
		OkHttpUtils
		.postString()
		.url("https://api.app.example/v1/location/city/")
		.tag(this)
		.mediaType(MediaType.parse("text/plain; charset=utf-8")) 
		.content(sign) 
		.build()
		.execute(new FastCallback<ProtocolLocationCity>(new GsonSerializer()) {
			@Override
			public void onResponse(ProtocolLocationCity response, int id) {
				handleLocation(response,id);
			}
			@Override
			public void onError(Call call, Exception e, int id) {
				LogUtil.logError("info", e.toString());
				NetworkErrorHandler.showNetworkError(id, e.getMessage(), activity);
			}
			public void handleLocation(ProtocolLocationCity response, int id){
				// Only a response with code "0" is applied; otherwise the stored values stay as
				// they were and the label keeps its last text.
				if(response!=null && response.getCode().equals("0")){	
					cityId = response.getData().getId();
					cityLevel = response.getData().getLevel();
					cityName = response.getData().getName();
					locatedcity.setText(cityName);
				}
				
			}
		});
	}
	/**
	 * Implemented by the screen hosting the picker: `onCitySelected` gets name, id and level from
	 * any section, and `onLocateRetry` is asked to locate again after a failure.
	 */
	public interface CityPickerListener {
		void onCitySelected(String city, String cid, String clevel);

		void onLocateRetry();
	}

	private CityPickerListener callback;
	/**
	 * Any message delivered here turns off further failure notices.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			suppressDialog = false;
		}
	};
	public void setOnCitySelectListener(CityPickerListener callback) {
		this.callback = callback;
	}

}
