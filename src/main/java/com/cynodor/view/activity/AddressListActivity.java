/*
 * Lists the user's saved addresses and lets them add, edit or swipe-delete entries, toggle an edit
 * mode, and, when started with "detail_or_info" equal to "1", pick one address and return it to
 * the caller. onCreate reads that flag, builds the title bar and list, then loads the list through
 * a signed POST. The shared addressList backs the adapter, so every network handler changes it and
 * then notifies the adapter. Request codes 11 and 12 tell onActivityResult whether to reload the
 * list or pass the chosen address straight back.
 */
package com.cynodor.view.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.adapter.AddressListAdapter;
import com.cynodor.bean.ProtocolQuseryAddress;
import com.cynodor.bean.ProtocolResultMsg;
import com.cynodor.request.RequestSigner;
import com.cynodor.callback.IntCallback;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.LoginPrefs;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.swipemenulistviews.SwipeMenu;
import com.cynodor.swipemenulistviews.SwipeMenuCreator;
import com.cynodor.swipemenulistviews.SwipeMenuItem;
import com.cynodor.swipemenulistviews.SwipeMenuListView;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.ClickDebounceListener;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

public class AddressListActivity extends BaseActivity implements IntCallback {

	/**
	 * 界面元素
	 */
	private SwipeMenuListView listView;
	private AddressListAdapter adapter;
	private TextView titleRightText;
	private Button addButton, refreshButton;
	private LinearLayout networkLayout;
	private LinearLayout newAddressLayout;
	private ImageView flagImage;

	/**
	 * service变量
	 */
	private SwipeMenuCreator menuCreator;
	private DDApplication app;
	/**
	 * Set to "1" for picker mode. It defaults to a non-null value, so the equals checks cannot
	 * throw when no extra is given.
	 */
	private String detailOrInfo = "";

	/** 存放从后台取得的数据 */
	private List<ProtocolQuseryAddress.Address.AddrList> addressList = new ArrayList<ProtocolQuseryAddress.Address.AddrList>();

	/**
	 * The parity of this count drives the manage toggle. The first tap gives 1 (odd), so the
	 * adapter gets "0" and the label reads "完成". The second tap gives 2 (even), which restores "1"
	 * and the manager label.
	 */
	private int clickCount = 0;

	ClickDebounceListener clickListener = new ClickDebounceListener() {
		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
				case R.id.refresh:
					showLoading();
					// A manual refresh always reloads from offset 0, replacing the whole list.
					loadAddresses(app.getToken(), 0);
					break;
				case R.id.new_address: // 点击新建地址
					try {
						// In picker mode the editor is opened with code 12, so its result is
						// forwarded back to this activity's caller. Otherwise code 11 is used,
						// which makes onActivityResult reload the list.
						if (detailOrInfo.equals("1")) {
							Bundle bundle = new Bundle();
							bundle.putString("edit_or_new", "1");
							bundle.putString("detail_or_info", detailOrInfo);
							BaseActivity.showActivityForResult(AddressListActivity.this, NewAddressActivity.class, bundle, 12);
						} else {
							Bundle bundle = new Bundle();
							bundle.putString("edit_or_new", "1");
							BaseActivity.showActivityForResult(AddressListActivity.this, NewAddressActivity.class, bundle, 11);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case R.id.back:
					exit();
					break;
				case R.id.title_right:// 点击编辑切换管理界面
					try {
						clickCount++;
						if (clickCount % 2 == 1) {
							adapter.setEditMode("0");
							titleRightText.setText("完成");
						} else {
							adapter.setEditMode("1");
							titleRightText.setText(R.string.manager);
						}

						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_address);

		// getExtras returns null when the activity is started without extras; detailOrInfo then
		// keeps its default.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			detailOrInfo = bundle.getString("detail_or_info", "");
		}
		app = (DDApplication) getApplication();
		initTitleBar();
		initViews();

		// initViews must run before this load, because the response handlers touch adapter,
		// flagImage and the layouts.
		showLoading();
		loadAddresses(app.getToken(), 0);
	}

	private void initTitleBar() {
		ImageView mBtnLeft = (ImageView) findViewById(R.id.back);
		TextView mTitleCenter = (TextView) findViewById(R.id.title_center);
		titleRightText = (TextView) findViewById(R.id.title_right);

		mBtnLeft.setVisibility(View.VISIBLE);
		mTitleCenter.setText(R.string.address_managers);
		titleRightText.setText(R.string.manager);
		titleRightText.setOnClickListener(clickListener);
		mBtnLeft.setOnClickListener(clickListener);
	}

	private void initViews() {
		addButton = (Button) findViewById(R.id.new_address);
		refreshButton = (Button) findViewById(R.id.refresh);
		listView = (SwipeMenuListView) findViewById(R.id.choose_listView);
		networkLayout = (LinearLayout) findViewById(R.id.network_layout);
		flagImage = (ImageView) findViewById(R.id.flag);
		newAddressLayout = (LinearLayout) findViewById(R.id.new_address_layout);
		addButton.setOnClickListener(clickListener);
		refreshButton.setOnClickListener(clickListener);
		initListView();
	}

	/**
	 * 初始化ListView
	 */
	private void initListView() {
		// The adapter is given the same list instance, so the clear, addAll and remove calls in
		// the callbacks take effect after notifyDataSetChanged.
		adapter = new AddressListAdapter(getApplicationContext(), addressList);
		// The adapter reports an item's edit action through onIndex(position).
		adapter.setOnAddressClickListener(this);

		// step 1. create a SwipeMenuCreator
		menuCreator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				createSwipeMenu(menu);
			}

		};

		listView.setMenuCreator(menuCreator);

		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				showLoading();
				// The swiped position indexes addressList and is passed on, so a successful delete
				// removes that same index.
				deleteAddress(app.getToken(), addressList.get(position).getId(), position);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Taps on an item only return an address in picker mode; in manage mode they
					// do nothing.
					if (detailOrInfo.equals("1")) {
						ProtocolQuseryAddress.Address.AddrList addr = addressList
								.get(position);
						// The returned address text is location followed directly by the detail
						// address, with no separator.
						returnAddress(addr.getId(),
								addr.getName(),
								addr.getTelephone(),
								addr.getLocation() + addr.getAddress());
					}
				} catch (Exception e) { 
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Hands the picked address to the caller as RESULT_OK with four string extras, then closes
	 * this screen via exit().
	 */
	private void returnAddress(String address_id, String name, String telephone, String address) {
		Intent intent = new Intent();
		intent.putExtra("address_id", address_id);
		intent.putExtra("name", name);
		intent.putExtra("telephone", telephone);
		intent.putExtra("address", address);

		setResult(RESULT_OK, intent);
		exit();
	}

	/**
	 * 创建侧滑菜单
	 * 
	 * @param menu
	 *            创建的菜单
	 */
	private void createSwipeMenu(SwipeMenu menu) {
		// create "delete" item
		SwipeMenuItem deleteItem = new SwipeMenuItem(
				getApplicationContext());
		// set item background
		deleteItem.setBackground(new ColorDrawable(Color.rgb(
				0xF9, 0x3F, 0x25)));
		// set item width
		deleteItem.setWidth(dpToPx(60));
		// set item title
		deleteItem.setTitle(getResources().getString(R.string.delete));
		// set item title fontsize
		deleteItem.setTitleSize(13);
		// set item title font color
		deleteItem.setTitleColor(Color.WHITE);
		// add to menu
		menu.addMenuItem(deleteItem);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; other result codes go straight to super.
		switch (resultCode) {
			case RESULT_OK: // 确定最终选择或者新建地址
				// Code 11 comes from a new or edited address outside picker mode, so the list is
				// reloaded. Code 12 forwards the editor's address extras as this activity's own
				// result.
				if(requestCode == 11) {
					showLoading();
					loadAddresses(app.getToken(), 0);
				} else {
					returnAddress(data.getStringExtra("address_id"),
							data.getStringExtra("name"),
							data.getStringExtra("telephone"),
							data.getStringExtra("address"));
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Converts dp to pixels using the display density, truncating toward zero. For example, 60 dp
	 * at density 2.0 gives 120 px.
	 */
	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	/**
	 * 加载已有的地址
	 * 
	 * @param token
	 */
	private void loadAddresses(String token, int start) {
		// The map is passed to RequestSigner, and the string it returns is sent as the text/plain
		// request body.
		Map<String, Object> params = new HashMap<>();
		params.put("token", token);
		params.put("start", start);

		OkHttpUtils.postString().tag(this).url("https://api.app.example/v1/user/address/").
				mediaType(MediaType.parse("text/plain; charset=utf-8")).
				content(RequestSigner.sign(this, params)).build().
				execute(new FastCallback(new GsonSerializer()) {
					@Override
					public void onResponse(Object response, int id) {
						// The GsonSerializer-backed callback delivers an Object, which is cast to
						// the address protocol type.
						handleAddresses((ProtocolQuseryAddress) response, id);
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						NetworkErrorHandler.showNetworkError(id, e.getMessage(), AddressListActivity.this);
						dismissLoading();
						// On failure the shared placeholder shows the no-network image with a
						// refresh button, and the new-address bar is hidden so the user can only
						// retry.
						flagImage.setImageDrawable(getResources().getDrawable(R.mipmap.un_network));
						refreshButton.setVisibility(View.VISIBLE);
						networkLayout.setVisibility(View.VISIBLE);
						newAddressLayout.setVisibility(View.GONE);
					}

					public void handleAddresses(ProtocolQuseryAddress response, int id) {
						dismissLoading();
						// Only code "0" updates the screen; any other code just dismisses the
						// loading dialog and leaves the list as it was.
						if(response != null && response.getCode().equals("0")) {
							try {
								// Clear plus addAll replaces the contents, since every call here
								// loads from offset 0.
								addressList.clear();
								addressList.addAll(response.getData().getList());
								adapter.notifyDataSetChanged();

								// An empty result reuses the no-network placeholder, but shows the
								// no-address image and hides the refresh button.
								if (addressList.size() <= 0) {
									flagImage.setImageDrawable(getResources().getDrawable(R.mipmap.un_address));
									refreshButton.setVisibility(View.GONE);
									networkLayout.setVisibility(View.VISIBLE);
								} else {
									networkLayout.setVisibility(View.GONE);
								}

								// Shown on every successful load, which also restores the bar
								// after an earlier network error hid it.
								newAddressLayout.setVisibility(View.VISIBLE);
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * 删除地址
	 *
	 * @param token
	 * @param address_id
	 * @param position
	 */
	private void deleteAddress(String token, String address_id, final int position) {
		Map<String, Object> params = new HashMap<>();
		params.put("token", token);
		params.put("address_id", address_id);

		OkHttpUtils.postString().tag(this).url("https://api.app.example/v1/user/address/delete/").
				mediaType(MediaType.parse("text/plain; charset=utf-8")).
				content(RequestSigner.sign(this, params)).build().
				execute(new FastCallback(new GsonSerializer()) {
					@Override
					public void onResponse(Object response, int id) {
						handleDeleteResult((ProtocolResultMsg) response, id);
					}

					@Override
					public void onError(Call call, Exception e, int id) {
						NetworkErrorHandler.showNetworkError(id, e.getMessage(), AddressListActivity.this);
						dismissLoading();
					}

					public void handleDeleteResult(ProtocolResultMsg response, int id) {
						dismissLoading();
						if(response != null && response.getCode().equals("0")) {
							try {
								// Removes by the index captured when the swipe menu was clicked,
								// and only after the server reports code "0".
								addressList.remove(position);
								adapter.notifyDataSetChanged();
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	@Override
	public void onIndex(int position) {
		try {
			ProtocolQuseryAddress.Address.AddrList protocol = addressList.get(position);
			Bundle bundle = new Bundle();
			bundle.putString("edit_or_new", "0");
			bundle.putString("detail_or_info", "");
			bundle.putString("id", protocol.getId());
			bundle.putString("name", protocol.getName());
			bundle.putString("mobile", protocol.getTelephone());
			bundle.putString("location", protocol.getLocation());
			bundle.putString("address", protocol.getAddress());
			bundle.putString("province_id", protocol.getProvince_id());
			bundle.putString("city_id", protocol.getCity_id());
			bundle.putString("district_id", protocol.getDistrict_id());
			bundle.putString("is_default", protocol.getIs_default());

			showActivityForResult(AddressListActivity.this, NewAddressActivity.class, bundle, 11);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A "Login" preference of "1" signals a fresh login. The list is loaded only if it is
		// still empty, and the key is removed so this runs once.
		if(LoginPrefs.getString(this, "Login", "").equals("1")) {
			if(addressList.size() <= 0) {
				loadAddresses(app.getToken(), 0);
			}

			LoginPrefs.remove(this, "Login");
		}
	}
}
