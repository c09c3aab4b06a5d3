/*
 * Shows a fixed-size confirmation dialog with a caller-supplied message and two buttons, and
 * reports the user's choice back through a Handler. The dialog cannot be closed by the back key or
 * by touching outside it. The constructor inflates the layout a second time, sizes the window from
 * the activity's screen metrics and installs that inflated view as the window content, so the
 * message and buttons it wires are the ones on screen. Both buttons share one debounced listener,
 * and each button posts its own empty message code.
 */
package com.cynodor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.view.widget.ClickDebounceListener;

public class ForceBindDialog extends Dialog {

	private Context context;

	private Handler handler;

	private TextView sureText;

	private TextView cancelText;

	/**
	 * The context must be an Activity because it is cast to read display metrics. The handler is
	 * used by both buttons, so a null handler fails on the first click.
	 */
	public ForceBindDialog(Context context, Handler handler, String msg) {
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_forcebind);
		this.context = context;
		this.handler = handler;
		setCanceledOnTouchOutside(false);// 外部不能取消
		setCancelable(false);
	View v = getLayoutInflater().inflate(R.layout.dialog_forcebind,null);
	DisplayMetrics dm = new DisplayMetrics();
	((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
	int screenWidth = dm.widthPixels;
	int screenHeight = dm.heightPixels;
	sureText = (TextView) v.findViewById(R.id.conner_sure);
	TextView msgText = (TextView)v.findViewById(R.id.dialog_msg);
	cancelText = (TextView) v.findViewById(R.id.conner_cancel);
	msgText.setText(msg);
	WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
	// Height and width are fixed fractions of the screen. On a 1920x1080 screen the window is
	// 1920/4.5 = 426 pixels tall and 1080*0.75 = 810 wide.
	p.height =(int)(screenHeight/4.5);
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
			switch (arg0.getId()) {
			case R.id.conner_cancel:// 取消按钮被点击
			{
				handler.sendEmptyMessage(11);
				dismiss();
			}
				break;
			case R.id.conner_sure: // 确定按钮被点击
			{
				dismiss();
				handler.sendEmptyMessage(23232);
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
