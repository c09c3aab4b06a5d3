/*
 * Prompts the user with a hint text and three controls (confirm, cancel and a close area), and
 * tells the caller only about confirmation. The constructor inflates its own view, sizes the
 * window as a fraction of the activity's display, installs the view and points all three controls
 * at one debounced listener. Confirm dismisses and posts what=14343 to the Handler. Cancel and
 * close only dismiss. The cancel settings are not changed, so outside touches and the back key
 * follow the dialog style.
 */
package com.cynodor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.view.widget.ClickDebounceListener;

/**
 * <h3>登录窗口 </h3>
 */
public class LoginDialog extends Dialog {

	private Context context;

	private Handler handler;

	private LinearLayout shutDownLayout;



	/**
	 * The handler is used only on confirm, so a null handler fails there and nowhere else. The
	 * context must be an Activity because it is cast.
	 */
	public LoginDialog(Context context, Handler handler,String hintmessage) {
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_login);
		this.context = context;
		this.handler = handler;
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		View v = LayoutInflater.from(context).inflate(
				R.layout.dialog_login, null);
		shutDownLayout = (LinearLayout) v.findViewById(R.id.shut_down_layout);
		TextView sureText = (TextView) v.findViewById(R.id.conner_sure);
		TextView cancelText = (TextView) v.findViewById(R.id.conner_cancel);
		TextView hintmsg =(TextView)v.findViewById(R.id.hint_msg);

		hintmsg.setText(hintmessage);
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		// On a 1920x1080 screen the window is 1920/3.5 = 548 pixels tall and 810 wide, taller than
		// the dialogs that divide by 3.8.
		p.height =(int)(screenHeight/3.5);
		p.width = (int)(screenWidth*0.75);
		getWindow().setAttributes(p); // 设置生效
		getWindow().setContentView(v);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING );
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		sureText.setOnClickListener(clickListener);
		cancelText.setOnClickListener(clickListener);
		shutDownLayout.setOnClickListener(clickListener);
	}

	
	/**
	 * 点击事件
	 */
	ClickDebounceListener clickListener = new ClickDebounceListener() {
		@Override
		public void onDebouncedClick(View arg0) {
			// The cancel button and the close layout behave the same way: each only dismisses.
			switch (arg0.getId()) {
			case R.id.conner_cancel:// 取消按钮被点击
				dismiss();
				break;
			case R.id.conner_sure: // 确定按钮被点击
			{
				dismiss();
				handler.sendEmptyMessage(14343);
			}
			break;
			case R.id.shut_down_layout:{
				dismiss();
			}
			break;
			}

		}
	};

	@Override
	public void dismiss() {
		super.dismiss();
	}
}
