/*
 * Builds a modal loading indicator: a nearly opaque panel, an optional message and an icon that
 * starts rotating as soon as the dialog is constructed. Touching outside does not close it. The
 * back key is left at the Dialog default, so it can still cancel the dialog. dismiss catches
 * anything the framework throws, so callers can close the dialog without a guard of their own.
 */
package com.cynodor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.tools.StringUtil;

/**
 * <h3>进度条显示 </h3>
 */
public class LoadingDialog extends Dialog {
	private Context context;

	private RelativeLayout loadingLayout;
	
	private ImageView loadingIcon;
	
	private TextView percentageText;

	private boolean visible = true;

	public LoadingDialog(Context context, String message) {
		super(context, R.style.dialog);
		this.context = context;
		setContentView(R.layout.loading_dialog);
		setCanceledOnTouchOutside(false);// 外部不能取消
		loadingLayout = (RelativeLayout)findViewById(R.id.loading_dialog_layout);
		loadingIcon = (ImageView)findViewById(R.id.loading_dialog_icon);
		percentageText = (TextView)findViewById(R.id.loading_dialog_percentage);
		// Alpha 245 out of 255 keeps the panel background almost fully opaque.
		loadingLayout.getBackground().setAlpha(245);
		// When StringUtil reports the message empty, the text from the layout is kept.
		if(!StringUtil.isEmpty(message)){
			percentageText.setText(message);
		}

		Window window = getWindow();
		Activity mainActivity = (Activity)context;
		WindowManager windowManager = mainActivity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// The animation starts here, before show, so it is already running when the dialog
		// appears.
		Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_rotate);
		loadingIcon.startAnimation(operatingAnim);
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
