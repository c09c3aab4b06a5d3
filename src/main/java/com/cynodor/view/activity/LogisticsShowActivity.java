/*
 * Shows delivery tracking for one order. It reads the order id from the intent and posts it with
 * the session token to the express endpoint. It then fills a list header with the courier name,
 * tracking number and status, and appends the tracking records to the list. The adapter is built
 * once over recordList; the response handler adds to that same list and notifies the adapter, so
 * rows appear without creating a new adapter.
 */
package com.cynodor.view.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.adapter.ExpressRecordAdapter;
import com.cynodor.bean.Protocollogist;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.tools.TextUtil;
import com.cynodor.tools.ToastUtil;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.CircleImageView;
import com.cynodor.view.widget.ClickDebounceListener;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

public class LogisticsShowActivity extends BaseActivity {
    private ImageView backButton;
    private TextView titleCenter;
    private ListView listView;
    /**
     * Inflated in initViews without a parent and attached to the list only in initList.
     */
    private View headerView, footerView;
    private ExpressRecordAdapter expressAdapter;
    private String orderId;

    private ImageView logisticsLogo;
    private TextView logisticsStatus;
    private TextView logisticsId;
    private TextView logisticsSource, officialPhone, dispatcher;
    private TextView logisticsInfo;
    private CircleImageView dispatcherPicture;
    private LinearLayout phoneLayout;

    private Protocollogist expressResult;
    /**
     * Shared with the adapter by reference; it is only appended to, once per successful load.
     */
    private ArrayList<Protocollogist.recored> recordList = new ArrayList<>();
    private String expressName;

    private DDApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logistics_show);
        // initViews must run before initList, which attaches the header and footer inflated there;
        // app is obtained before loadExpress reads the token from it.
        initViews();

        app = (DDApplication) getApplication();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The id defaults to "" when the key is missing, stays null when there are no extras
            // at all, and is sent either way.
            orderId = bundle.getString("order_id", "");
        }
        initList();
        loadExpress(app.getToken(), orderId);
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        titleCenter = (TextView) findViewById(R.id.title_center);
        backButton.setOnClickListener(clickListener);
        listView = (ListView) findViewById(R.id.listview);
        headerView = LayoutInflater.from(this).inflate(R.layout.logisticsshow_header, null);
        footerView = LayoutInflater.from(this).inflate(R.layout.logistics_footer, null);
        logisticsLogo = (ImageView) headerView.findViewById(R.id.logistics_logo);
        logisticsStatus = (TextView) headerView.findViewById(R.id.logistics_statu);
        logisticsSource = (TextView) headerView.findViewById(R.id.logistics_sourse);
        logisticsId = (TextView) headerView.findViewById(R.id.logistics_id);
        officialPhone = (TextView) headerView.findViewById(R.id.official_phone);
        dispatcher = (TextView) headerView.findViewById(R.id.dispatcher);
        dispatcherPicture = (CircleImageView) headerView.findViewById(R.id.me_picture);
        logisticsInfo = (TextView) headerView.findViewById(R.id.logistics_info);
        phoneLayout = (LinearLayout) headerView.findViewById(R.id.phone_layout);
        phoneLayout.setOnClickListener(clickListener);
        titleCenter.setText(R.string.find_ligist);
    }

    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    exit();
                    break;
            }
        }
    };

    private void initList() {
        // Header and footer are added before setAdapter, and the false flag makes them
        // unselectable.
        listView.addHeaderView(headerView, null, false);
        listView.addFooterView(footerView, null, false);
        expressAdapter = new ExpressRecordAdapter(this, recordList);
        listView.setAdapter(expressAdapter);
        expressAdapter.notifyDataSetChanged();
    }

    /**
     * Each state from "0" to "7" picks one status string; any other state leaves the status text
     * as it was. An exception, such as missing data, is printed and leaves the remaining fields
     * unchanged.
     */
    private void showExpress(Protocollogist expressResult) {
        try {
            if (expressResult != null) {
                expressName = expressResult.getData().getExpress_name();
            }
            logisticsSource.setText(expressResult.getData().getExpress_name());
            // The info line formats the Logistics_source string with a fixed source name and
            // passes the result to TextUtil.highlightTail.
            logisticsInfo.setText(TextUtil.highlightTail(this, String.format(getResources().getString(R.string.Logistics_source), "快递100")));
            logisticsId.setText(expressResult.getData().getExpress_no());
            if (expressResult.getData().getState().equals("0")) {
                logisticsStatus.setText(R.string.Logistics_on_way);
            } else if (expressResult.getData().getState().equals("1")) {
                logisticsStatus.setText(R.string.Logistics_received);
            } else if (expressResult.getData().getState().equals("2")) {
                logisticsStatus.setText(R.string.Logistics_difficult);
            } else if (expressResult.getData().getState().equals("3")) {
                logisticsStatus.setText(R.string.Logistics_already_sign);
            } else if (expressResult.getData().getState().equals("4")) {
                logisticsStatus.setText(R.string.Logistics_retreat_sign);
            } else if (expressResult.getData().getState().equals("5")) {
                logisticsStatus.setText(R.string.Logistics_city_delivery);
            } else if (expressResult.getData().getState().equals("6")) {
                logisticsStatus.setText(R.string.Logistics_return);
            } else if (expressResult.getData().getState().equals("7")) {
                logisticsStatus.setText(R.string.Logistics_single_turn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String express_url = "https://api.service.example/v1/order/express/";//物流信息

    private void loadExpress(String token, String order_id) {
        // The token and order id are signed by RequestSigner into the posted text body.
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("order_id", order_id);
        OkHttpUtils.postString().tag(this).url(express_url).
                mediaType(MediaType.parse("text/plain; charset=utf-8")).content(
                RequestSigner.sign(this, params)).build().
                execute(new FastCallback(new GsonSerializer()) {
                    @Override
                    public void onResponse(Object o, int id) {
                        handleResponse((Protocollogist) o, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // No loading indicator is shown for this request, so a failure only
                        // reports the network error.
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(), LogisticsShowActivity.this);
                    }

                    public void handleResponse(Protocollogist response, int id) {
                        // The header is filled before the records are appended. A non-zero code
                        // toasts the server message and leaves the list empty, while a null
                        // response does nothing.
                        if (response != null) {
                            if (response.getCode().equals("0")) {
                                showExpress(response);
                                expressResult = response;
                                recordList.addAll(response.getData().getList());
                                expressAdapter.notifyDataSetChanged();
                            } else {
                                ToastUtil.showToast(LogisticsShowActivity.this, response.getMsg());
                            }
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen; false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
        }
        return false;
    }
}
