/*
 * Scans QR codes with the zxing CaptureFragment and routes each decoded text. Text ending in one
 * of the listed file extensions opens TextActivity. Other text goes to dispatchResult, which
 * parses it with UrlParser and opens an activity screen or a shop screen, or requests experience
 * info whose answer opens CheckTicketActivity or a ScanFailDialog. Text that carries none of those
 * keys falls to handleScanResult, which opens web links in WebActivity and asks for login first
 * for two host families. A debounced click listener switches the flashlight and handles back.
 */
package com.cynodor.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.bean.ProtocolExperience;
import com.cynodor.dialog.ScanFailDialog;
import com.cynodor.request.RequestSigner;
import com.cynodor.network.GsonSerializer;
import com.cynodor.network.NetworkErrorHandler;
import com.cynodor.network.UrlParser;
import com.cynodor.tools.StringUtil;
import com.cynodor.view.BaseFragmentActivity;
import com.cynodor.view.DDApplication;
import com.cynodor.view.widget.ClickDebounceListener;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FastCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * 
 * 扫一扫界面
 * 
 */
public class CaptureActivity extends BaseFragmentActivity {
    private CaptureFragment captureFragment;
    private DDApplication         app;
    private ImageView flashIcon;
    private TextView flashText;
    /**
     * Static, so the torch state shown by the icon and label outlives this instance; the click
     * handler flips it on each tap.
     */
    public static boolean flashOn = false;
    private String lastResult = null;
    private ScanFailDialog dialog;

    /**
     * 可下载文件的URL Path
     */
    public static String fileExtensionPattern =
            "\\.txt|\\.apk|\\.jpg|\\.png|\\.gif|\\.git|\\.zip|\\.doc|\\.dwf|\\.img|\\.mp4|\\.mp3|\\.mpv|\\.wav|\\.wma|\\.wmv|\\.xml|\\.xsl";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        handler.sendEmptyMessageDelayed(121, 150);
        captureFragment = new CaptureFragment();
        app = (DDApplication) this.getApplication();
        // The fragment uses the my_camera layout, reports decodes to scanCallback and is placed in
        // fl_my_container.
        CodeUtils.setFragmentArgs(captureFragment,R.layout.my_camera);
        captureFragment.setAnalyzeCallback(scanCallback);
        this.getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commit();
        initViews();
    }

    private void initViews() {
        ImageView back = (ImageView) findViewById(R.id.back);
        flashIcon = (ImageView) findViewById(R.id.lignt_image);
        flashText = (TextView) findViewById(R.id.light_text);
        TextView title_center = (TextView) findViewById(R.id.title_center);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear1);
        back.setOnClickListener(clickListener);
        linearLayout.setOnClickListener(clickListener);
        title_center.setText("扫一扫");
    }

    // 查询体验信息
    private void requestExperience(String token, final String experience_id) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("experience_id", experience_id);
        // Posts the signed token and experience id as a plain-text body; the answer is parsed into
        // ProtocolExperience.
        OkHttpUtils.postString().tag(this)
                .url("https://api.service.example/v1/experience/info/")
                .mediaType(MediaType.parse("text/plain; charset=utf-8"))
                .content(RequestSigner.sign(this, params)).build()
                .execute(new FastCallback<ProtocolExperience>(new GsonSerializer()) {

                    @Override
                    public void onResponse(ProtocolExperience response, int id) {
                        handleResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                        NetworkErrorHandler.showNetworkError(id, e.getMessage(),
                                CaptureActivity.this);
                    }

                    public void handleResponse(ProtocolExperience response, int id) {
                        dismissLoading();
                        if (response != null) {
                            // Code 0 passes the whole response as a Serializable to
                            // CheckTicketActivity, together with the scanned id, and closes the
                            // scanner; any other code shows the server message in a
                            // ScanFailDialog.
                            if (response.getCode().equals("0")) {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("check_ticket", response);
                                bundle.putString("experience_id", experience_id);
                                launchActivity(CaptureActivity.this, CheckTicketActivity.class, bundle);
                                exit();
                                
                            }else{
                                // The dialog gets the handler, whose message 1 closes this screen.
                                dialog = new ScanFailDialog(CaptureActivity.this,response.getMsg(),handler);
                                dialog.show();
                            }
                        }
                    }
                });

    }

    /**
     * Only message 1 has an effect: it closes the scanner.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    exit();
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * 二维码扫描结果回调接口
     */
    CodeUtils.AnalyzeCallback scanCallback = new CodeUtils.AnalyzeCallback() {

        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
            // Text ending in a listed extension is not followed as a link; the raw text is shown
            // in TextActivity and the scanner closes.
            if (!isDownloadableFile(result)) {
                dispatchResult(result);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("text", result);
                launchActivity(CaptureActivity.this, TextActivity.class, bundle);
                exit();
            }
        }

        @Override
        public void onAnalyzeFailed() {
            // A failed decode closes the scanner.
            Intent resultIntent = new Intent();  
            Bundle bundle = new Bundle();  
            bundle.putInt("result_type", 2);// 1:result   2:failed  
            bundle.putString("result_string", ""); // 扫描识别的字符串  
            resultIntent.putExtras(bundle);  
            exit(); 
        }
    };
    public void handleScanResult(String result) {
        // 判断result是否为URL http:// 或者 https://
        if (result.startsWith("http://") || result.startsWith("https://")) {
            if (result.contains("service.example") || result.contains("partner.example")) {
                // For the two hosts, found by substring, a user for whom isAutoLogin is true gets
                // the page in WebActivity; otherwise the login screen opens over the scanner,
                // which stays open.
                if (isAutoLogin()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("home_url", result);
                    this.launchActivity(this, WebActivity.class, bundle);
                    exit();
                } else {
                    this.launchActivity(this, LoginActivity.class);
                    this.overridePendingTransition(R.anim.in_to_top, R.anim.to_static);
                }
            } else {
                // Links to any other host open without a login check.
                Bundle bundle = new Bundle();
                bundle.putString("home_url", result);
                this.launchActivity(this, WebActivity.class, bundle);
                exit();
            }
        }
    }
    
    private void dispatchResult(String result) {
        // UrlParser pulls key-value pairs out of the text using its PREFIX; the keys are checked
        // in the order activity id, shop id, experience id, and the first non-empty one wins.
        Map<String, String> resultStr = UrlParser.parse(UrlParser.PREFIX, result);
        Bundle bundle = new Bundle();
        if (resultStr.size() >= 0) {
            if (!StringUtil.isEmpty(resultStr.get(UrlParser.KEY_ACTIVITY_ID))) {
                bundle.putString("activity_id", resultStr.get(UrlParser.KEY_ACTIVITY_ID));
                this.launchActivity(this, DetailsFragmentActivity.class, bundle);
                exit();
            } else if (!StringUtil.isEmpty(resultStr.get(UrlParser.KEY_SHOP_ID))) {
                bundle.putString("shop_id", resultStr.get(UrlParser.KEY_SHOP_ID));
                this.launchActivity(this, StoreActivity.class, bundle);
                exit();
            } else if (!StringUtil.isEmpty(resultStr.get(UrlParser.KEY_EXPERIENCE_ID))) {
                // An experience id needs a server check before any screen opens, so the scanner
                // stays open until the answer arrives.
                this.requestExperience(app.getToken(), resultStr.get(UrlParser.KEY_EXPERIENCE_ID));
            } else {
                this.handleScanResult(result);
            }
        } else {
            this.handleScanResult(result);
        }
    }
    
    /**
     * 是否可以下载的文件
     * @param url
     * @return
     */
    public boolean isDownloadableFile(String url) {
        // One of the extensions at the end of the text, e.g. https://host/app.apk.
        Pattern pattern = Pattern.compile("(" + fileExtensionPattern + ")$");
        // find with the end anchor matches only a suffix: app.apk matches, but app.apk?v=1 and
        // APP.APK don't, because the match is case-sensitive.
        Matcher matcher = pattern.matcher(url);
        return matcher.find();
    }

    ClickDebounceListener clickListener = new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.linear1:
                    try {
                        // Each tap flips the torch through CodeUtils and changes the icon and
                        // label to offer the opposite action; if the torch call throws, the
                        // exception is logged and flashOn is left as it was.
                        if(!flashOn){
                            CodeUtils.isLightEnable(true);
                            flashOn = true;
                            flashIcon.setImageDrawable(getResources().getDrawable(R.mipmap.light_open));
                            flashText.setText("关闭手电筒");
                        }else{
                            CodeUtils.isLightEnable(false);
                            flashOn = false;
                            flashIcon.setImageDrawable(getResources().getDrawable(R.mipmap.light));
                            flashText.setText("打开手电筒");
                        }
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case  R.id.back:
                    // Back closes the scanner.
                    CaptureActivity.this.exit();
                default:
                    break;
            }
        }
    };
}
