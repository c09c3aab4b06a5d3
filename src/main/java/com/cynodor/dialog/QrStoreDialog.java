/*
 * Shows a large prompt window with a start button and a close area, sized to 65% of the screen
 * height and 79% of the width. All setup runs inside a try block whose catch does nothing, so an
 * exception leaves the dialog in whatever state setup had reached. Touching outside does not close
 * it. Start dismisses and posts what=78844 to the Handler. Close only dismisses.
 */
package com.cynodor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.view.widget.ClickDebounceListener;

/**
 * <h3>开始答题提示窗口</h3>
 */
public class QrStoreDialog extends Dialog {

	private Context context;

	private Handler handler;

	/**
	 * The context must be an Activity because it is cast. The size comes from Display.getWidth and
	 * Display.getHeight instead of DisplayMetrics.
	 */
	public QrStoreDialog(Context context, Handler handler) {
		super(context, R.style.dialog);
		try{
		this.context = context;
		this.handler = handler;
		setContentView(R.layout.qr_store_dialog);
		WindowManager m = ((Activity) context).getWindowManager();
		Display d = m.getDefaultDisplay();
		int width  = d.getWidth(); 
		int height = d.getHeight(); 
		View v = LayoutInflater.from(context).inflate(
				R.layout.qr_store_dialog, null);
		TextView startAnswer = (TextView) v.findViewById(R.id.start_answer);
		LinearLayout shutLayout = (LinearLayout) v.findViewById(R.id.shut_down_layout);
		setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		// On a 1920x1080 screen the window is 1920*0.65 = 1248 pixels tall and 1080*0.79 = 853
		// wide.
		p.height = (int) (height * 0.65);
		p.width = (int) (width * 0.79);
		getWindow().setAttributes(p); // 设置生效
		getWindow().setContentView(v);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		startAnswer.setOnClickListener(clickListener);
		shutLayout.setOnClickListener(clickListener);
		}
		catch(Exception e){
			
		}
	}
	
	/**
	 * 点击事件
	 */
	ClickDebounceListener clickListener = new ClickDebounceListener() {
		@Override
		public void onClick(View arg0) {
			// Only the start button reaches the handler. Any other id is ignored.
			switch (arg0.getId()) {
			case R.id.shut_down_layout:// 关闭窗口
					dismiss();				
				break;
			case R.id.start_answer: // 开始答题
			{
				dismiss();
				handler.sendEmptyMessage(78844);
			}
				break;
			}
			
		}
	};

}
