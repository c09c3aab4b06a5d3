/*
 * Error dialog for a failed scan. The constructor formats the given reason into the faild_reason
 * string, sizes the window relative to the display and wires the confirm text. Pressing confirm
 * dismisses the dialog and then sends a message with what = 1 to the caller's Handler.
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
 * 扫码失败时的对话框显示
 */
public class ScanFailDialog extends Dialog {
	private Context context;
	private Handler handler;
	/**
	 * Only conner_sure is registered with this listener, so the switch handles that one id.
	 */
	ClickDebounceListener clickListener = new ClickDebounceListener() {

		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
				case R.id.conner_sure:
					dismiss();
					Message msg=new Message();
					msg.what=1;
					// what = 1 reports the confirm press; the Handler delivers it later on its own
					// queue, after the dialog is gone.
					handler.sendMessage(msg);
					break;

			}
		}

	};
	/**
	 * msg is the reason text shown to the user, and handler receives the confirm event.
	 */
	public ScanFailDialog(Context context, String msg,Handler handler) {
		super(context, R.style.dialog);
		setContentView(R.layout.scan_dialog);
		this.context=context;
		this.handler=handler;
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width= dm.widthPixels;
	    int height = dm.heightPixels;
		View layout = LayoutInflater.from(context).inflate(
				R.layout.scan_dialog, null);
		TextView conner_sure = (TextView) layout.findViewById(R.id.conner_sure);
		TextView dialog_msg=(TextView) layout.findViewById(R.id.dialog_msg);
		dialog_msg.setText(String.format(context.getResources().getString(R.string.faild_reason),msg));
		android.view.WindowManager.LayoutParams params = getWindow()
				.getAttributes();
		 // For example, a 1080x1920 display gives a height of (int)(505.26) = 505 and a width of
		 // 810.
		 params.height = (int) (height / 3.8);
		 params.width = (int) (width * 0.75);
		getWindow().setAttributes(params);
		// The widgets found above belong to this inflated copy, which replaces the layout set by
		// setContentView earlier.
		getWindow().setContentView(layout);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		conner_sure.setOnClickListener(clickListener);
	}
	@Override
	public void dismiss() {
		super.dismiss();
	}
}
