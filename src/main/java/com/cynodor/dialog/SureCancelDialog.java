/*
 * Shows a message with confirm and cancel buttons in a window sized from the activity's screen,
 * and reports confirmation through a Handler. The constructor inflates the layout, installs it as
 * the window content and wires both buttons to one debounced listener. Confirm dismisses and then
 * posts a Message whose what is 1232, with no arguments or object. Cancel only dismisses. The back
 * key and outside touches are left at the dialog style's defaults.
 */
package com.cynodor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.view.widget.ClickDebounceListener;

/**
 * <h3>确认取消窗口 </h3>
 */
public class SureCancelDialog extends Dialog {

	private Context context;

	private Handler handler;

	/**
	 * The context must be an Activity because it is cast to read display metrics. The handler is
	 * needed only on confirm.
	 */
	public SureCancelDialog(Context context, String message,Handler handler) {
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_sure_cancel);
		this.context = context;
		this.handler = handler;
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		View v = LayoutInflater.from(context).inflate(
				R.layout.dialog_sure_cancel, null);
		TextView sureText = (TextView) v.findViewById(R.id.conner_sure);
		TextView msgText = (TextView)v.findViewById(R.id.dialog_msg);
		TextView cancelText = (TextView) v.findViewById(R.id.conner_cancel);
		msgText.setText(message);
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		// On a 1920x1080 screen the window is 1920/3.8 = 505 pixels tall and 1080*0.75 = 810 wide.
		p.height =(int)(screenHeight/3.8);
		p.width = (int)(screenWidth*0.75);
		getWindow().setAttributes(p); // 设置生效
		getWindow().setContentView(v);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING );
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		sureText.setOnClickListener(clickListener);
		cancelText.setOnClickListener(clickListener);
	}

	/**
	 * 点击事件
	 */
	ClickDebounceListener clickListener = new ClickDebounceListener() {
		@Override
		public void onDebouncedClick(View arg0) {
			// Ids other than the two buttons fall through the switch and do nothing.
			switch (arg0.getId()) {
			case R.id.conner_cancel:// 取消按钮被点击
				dismiss();
				break;
			case R.id.conner_sure: // 确定按钮被点击
			{
				dismiss();
				// A fresh Message is built on each confirm, carrying only the what code.
				Message msg = new Message();
				msg.what = 1232;
				handler.sendMessage(msg);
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
