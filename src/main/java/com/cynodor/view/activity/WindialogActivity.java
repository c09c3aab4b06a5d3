/*
 * Shows a full-screen win popup for one order. onCreate reads order_id from the intent, inflates
 * the popup into a window sized to the display and wires two image buttons to one listener. The
 * receive button opens the order detail when isAutoLogin is true, or the login screen otherwise;
 * both buttons then close the popup with its exit animation.
 */
package com.cynodor.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cynodor.R;
import com.cynodor.view.BaseActivity;
import com.cynodor.view.widget.ClickDebounceListener;

public class WindialogActivity extends BaseActivity {
	int screenWidth;
	int  screenHeight;
	String orderId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// orderId is "" when the extra is missing, and stays null when the intent has no
			// extras.
			orderId = bundle.getString("order_id","");
		}
		View view = LayoutInflater.from(this).inflate(R.layout.win_dialog, null);
		ImageView  win_receive = (ImageView) view.findViewById(R.id.win_receive);
		ImageView  shut_down_layout = (ImageView) view.findViewById(R.id.imageView);
		android.view.WindowManager.LayoutParams la =  getWindow().getAttributes();
		// Sizes the window to the display's full pixel size so the popup covers the screen.
		la.height = screenHeight;
		la.width = screenWidth;
		getWindow().setAttributes(la);
		getWindow().setContentView(view);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		win_receive.setOnClickListener(clickListener);
		shut_down_layout.setOnClickListener(clickListener);
	}
	ClickDebounceListener   clickListener = new ClickDebounceListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.win_receive:
					if(isAutoLogin()){
						Bundle bundle = new Bundle() ;
						bundle.putString("order_id",orderId);
						Intent intent = new Intent(WindialogActivity.this , WinOrderDetailActivity.class);
						// Both targets start with FLAG_ACTIVITY_NEW_TASK before the popup closes.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtras(bundle);
						startActivity(intent);
					}else{
						Intent intent =new Intent(WindialogActivity.this , LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						overridePendingTransition(R.anim.in_to_top, R.anim.to_static);
					}
					// The popup closes after either target is started, so it does not stay behind
					// it.
					finishWithAnimation();
					break;
				case R.id.imageView:

					finishWithAnimation();
					break;
			}
		}
	};
	private void finishWithAnimation() {
		finish();
		// Called right after finish so the given pair replaces the default exit transition.
		overridePendingTransition(R.anim.splash_animation_in, R.anim.splash_animation_out);
	}
}
