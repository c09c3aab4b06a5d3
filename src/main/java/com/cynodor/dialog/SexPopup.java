/*
 * Popup with male and female radio buttons that reports the choice to a Handler. Although the
 * class extends PopupWindow, it builds a separate inner popupWindow, and showing and dismissing
 * happen through that window. The constructor marks the current sex with a check drawable, dims
 * the host activity to half alpha and wires both buttons. Checking a button marks it, sends a
 * code, restores full alpha and dismisses. The dismiss listener also restores alpha, so any
 * dismiss of popupWindow undims the activity.
 */
package com.cynodor.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.cynodor.R;

public class SexPopup extends PopupWindow {
	private Context context;
	private View popupView;
	/**
	 * The window that showAtCenter displays and that onSexChecked dismisses.
	 */
	private PopupWindow popupWindow;
	private RadioButton maleButton;
	private RadioButton femaleButton;
	private Handler handler;
	/**
	 * Current value: "男" marks the male button, and anything else marks the female button.
	 */
	private String sex;
	public SexPopup(Context context,Handler handler,String sex){
		this.context=context;
		this.handler=handler;
		this.sex=sex;
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width= dm.widthPixels;
		int height = dm.heightPixels;
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popupView = layoutInflater.inflate(R.layout.sex_popup, null);
		maleButton = (RadioButton) popupView.findViewById(R.id.sex_male);
		femaleButton = (RadioButton) popupView.findViewById(R.id.sex_female);
		updateSexIcon(this.sex);
		// The width is the display width divided by 1.1, so 1080 px gives 981. focusable = true
		// lets the popup take touches and the back key.
		popupWindow = new PopupWindow(
				popupView,  (int)(width / 1.1),  WindowManager.LayoutParams.WRAP_CONTENT,
				true);
		// 点击其他地方消失
		popupWindow.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(0xffffffff);
		// 设置弹出窗体的背景
		popupWindow.setBackgroundDrawable(dw);
		// 设置背景透明度
		setBackgroundAlpha(0.5f);
		// 设置弹出窗体可点击
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOnDismissListener(new PopupDismissListener());
		maleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onSexChecked(maleButton,isChecked,"1");

			}
		});
		femaleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onSexChecked(femaleButton,isChecked,"2");
			}
		});
	}
	/**
	 * 设置添加屏幕的背景透明度
	 */
	public void setBackgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = ((Activity) context).getWindow()
				.getAttributes();
		lp.alpha = bgAlpha;
		((Activity) context).getWindow().setAttributes(lp);
	}
	/**
	 * The popup is centred on the screen; v only supplies the window token.
	 */
	public void showAtCenter(View v) {
		int[] location = new int[2];
		// Get the exact location on the screen
		v.getLocationOnScreen(location);
		// Show the popup on the center of the screen
		popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
	}

	/**
	 * 当性别选择的时候
	 */
	private void onSexChecked(RadioButton btn, boolean isChecked, String type){

		// Type "1" sends 1111 and any other type sends 11112. Unchecking only removes the
		// drawable, with no message and no dismiss.
		if (isChecked) {
			Drawable rightImg = context.getResources().getDrawable(
					R.drawable.share_set_img);
			rightImg.setBounds(0, 0, rightImg.getMinimumWidth(),
					rightImg.getMinimumHeight());
			btn.setCompoundDrawables(null, null, rightImg, null);
			if (type.equals("1")){
				handler.sendEmptyMessage(1111);
			}else {
				handler.sendEmptyMessage(11112);
			}

			setBackgroundAlpha(1f);
			popupWindow.dismiss();
		} else {
			btn.setCompoundDrawables(null, null, null, null);

		}

	}


	/**
	 * Only the drawable is set, and the button is never checked here, so no change listener fires
	 * during construction.
	 */
	private void updateSexIcon(String msex){
		Drawable rightImg = context.getResources().getDrawable(
				R.drawable.share_set_img);
		rightImg.setBounds(0, 0, rightImg.getMinimumWidth(),
				rightImg.getMinimumHeight());
		if (msex.equals("男")){
			maleButton.setCompoundDrawables(null, null, rightImg, null);
		}else {
			femaleButton.setCompoundDrawables(null, null, rightImg, null);
		}
	}

	/**
	 * Restores full alpha on every dismiss, including an outside touch or the back key.
	 */
	class PopupDismissListener implements PopupWindow.OnDismissListener {

		@Override
		public void onDismiss() {
			setBackgroundAlpha(1f);
		}

	}
}
