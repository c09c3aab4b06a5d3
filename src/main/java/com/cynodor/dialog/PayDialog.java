/*
 * Hosts a caller-built payment view in a dialog that spans the full screen width. The view is
 * attached in onCreate, after the view is first detached from any earlier parent. The close icon
 * dismisses the dialog, clears the shared PayPasswordKeyboard and resets the static password held
 * on DetailsFragmentActivity.
 */
package com.cynodor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cynodor.R;
import com.cynodor.view.activity.DetailsFragmentActivity;
import com.cynodor.view.widget.PayPasswordKeyboard;

public class PayDialog extends Dialog {

	Activity activity;

	private View view;

	/**
	 * Never changed, so outside touches close the dialog while the back key, disabled in onCreate,
	 * does not.
	 */
	private boolean cancelOnTouchOutside = true;

	public PayDialog(Activity activity, View view) {
		super(activity, R.style.custom_dialog);
		this.activity = activity;
		this.view = view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A view can have only one parent, so a view shown before must be detached first. This
		// call removes every child of that parent, not just this view.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null)
			parent.removeAllViews();
		this.setContentView(view);
		setCanceledOnTouchOutside(cancelOnTouchOutside);
		setCancelable(false);
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		ImageView cancel = (ImageView) view.findViewById(R.id.pay_cancel);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		p.width = screenWidth;
		// The height is 60 pixels short of the screen; for example 1920 becomes 1860.
		p.height = screenHeight - 60;
		getWindow().setAttributes(p);
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismiss runs first. Any exception is printed and dropped, and a throw from clear
				// skips the password reset.
				try {
					dismiss();
					PayPasswordKeyboard.getInstance(activity).clear();
					DetailsFragmentActivity.password = "";
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
