package com.cynodor.view.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.dialog.NormalDialog;
import com.cynodor.view.BaseActivity;

/**
 * 二维码扫描文本显示界面
 */
public class TextActivity extends BaseActivity {
	/**
	 * Set from the "text" extra in onCreate and read again by the handler.
	 */
	private String text;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_text);
         Intent intent=getIntent();
        Bundle bundle=intent.getExtras();
        if(bundle!=null){
        	text=bundle.getString("text", "");
        }
        ImageView back=(ImageView) findViewById(R.id.back);
        TextView scan_text=(TextView) findViewById(R.id.scan_text);
        TextView title_center=(TextView) findViewById(R.id.title_center);
        scan_text.setText(text);
        title_center.setText(R.string.app_name);
        back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
			}
		});
       if (text.startsWith("http://")||text.startsWith("https://")) {
    	  //危险提示
		NormalDialog hintDialog=new NormalDialog(this, handler,getResources().getString(R.string.risk),"确认");
	    hintDialog.show();
	     }
	}
	/**
	 * 确认后用浏览器打开链接
	 */
	Handler handler = new Handler() {
        @SuppressLint("NewApi")
		@Override
        public void dispatchMessage(Message msg) {
            msg.getData();
            // dispatchMessage is overridden, so this switch runs instead of handleMessage.
            switch (msg.what) {
                case 13432:
                    // Implicit VIEW intent with the scanned text as URI; any installed app that
                    // handles the link, such as a browser, can open it.
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(text);
                    intent.setData(content_url);
                    startActivity(intent);
                    break;
               
                default:
                    break;
            }
        }

    };
	
  }
