/*
 * Shows a one-button notice with a caller-supplied message, sized from the activity's screen like
 * the other dialogs in this package. The constructor replaces the content set from the layout id
 * with a newly inflated copy of the same layout, so the message and button it wires are the
 * visible ones. The only button dismisses the dialog, and nothing is reported back to the caller.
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
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.view.widget.ClickDebounceListener;

/**
 * <h3>定位失败提示窗口 </h3>
 */
public class LocationFailedDialog extends Dialog {

	private Context context;

	private Handler handler;

	/**
	 * The context must be an Activity because it is cast to read display metrics.
	 */
	public LocationFailedDialog(Context context, String msg) {
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_location_faild);
		this.context = context;
		this.handler = handler;
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		View v = LayoutInflater.from(context).inflate(
				R.layout.dialog_location_faild, null);
		TextView sureText = (TextView) v.findViewById(R.id.conner_sure);
		TextView msgText = (TextView)v.findViewById(R.id.dialog_msg);
		msgText.setText(msg);
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		// On a 1920x1080 screen the window is 1920/3.8 = 505 pixels tall and 810 wide.
		p.height =(int)(screenHeight/3.8);
		p.width = (int)(screenWidth*0.75);
		getWindow().setAttributes(p); // 设置生效
		getWindow().setContentView(v);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING );
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		sureText.setOnClickListener(clickListener);
	}

	/**
	 * 点击事件
	 */
	ClickDebounceListener clickListener = new ClickDebounceListener() {
		@Override
		public void onDebouncedClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.conner_sure: // 确定按钮被点击
			{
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
