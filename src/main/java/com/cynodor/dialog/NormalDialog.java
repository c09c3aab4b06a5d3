/*
 * Shows a message with a cancel button and a confirm button whose label the caller chooses, in a
 * window sized from the activity's screen. Neither the back key nor an outside touch closes it.
 * The constructor inflates the layout, sets both texts, sizes the window and wires both buttons to
 * one debounced listener. Only confirm notifies the caller, by posting what=13432 after
 * dismissing.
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

public class NormalDialog extends Dialog {
	private TextView sureText;

	private Context context;

	private TextView cancelText;

	private Handler handler;

	/**
	 * title becomes the message text and confirm becomes the confirm button's label. The cancel
	 * label stays as the layout defines it. The context must be an Activity.
	 */
	public NormalDialog(Context context, Handler handler, String title,
			String confirm) {
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_normal);

		this.context = context;
		this.handler = handler;
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		View v = LayoutInflater.from(context).inflate(R.layout.dialog_normal,
				null);
		sureText = (TextView) v.findViewById(R.id.conner_sure);
		TextView msgText = (TextView) v.findViewById(R.id.dialog_msg);
		cancelText = (TextView) v.findViewById(R.id.conner_cancel);
		msgText.setText(title);
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		// On a 1920x1080 screen the window is 1920/4.5 = 426 pixels tall and 1080*0.75 = 810 wide.
		p.height = (int) (screenHeight / 4.5);
		p.width = (int) (screenWidth * 0.75);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		getWindow().setAttributes(p); // 设置生效
		getWindow().setContentView(v);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		sureText.setText(confirm);
		sureText.setOnClickListener(clickListener);
		cancelText.setOnClickListener(clickListener);
	}

	/**
	 * 点击事件
	 */
	ClickDebounceListener clickListener = new ClickDebounceListener() {
		@Override
		public void onDebouncedClick(View arg0) {
			// Cancel only dismisses. Confirm dismisses and then sends the message, so a null
			// handler fails only on confirm.
			switch (arg0.getId()) {
			case R.id.conner_cancel:// 取消按钮被点击
			{
				dismiss();
			}
				break;
			case R.id.conner_sure: // 确定按钮被点击
			{
				dismiss();
				handler.sendEmptyMessage(13432);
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
