/*
 * Asks for a yes/no confirmation about one item and, on confirm, returns that item's position to
 * the caller. The position given to the constructor is stored and boxed into Message.obj with
 * what=1, so the receiving Handler gets an Integer in obj. The layout, sizing and window setup
 * match SureCancelDialog. Cancel only dismisses and sends nothing.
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
public class PositionSureCancelDialog extends Dialog {

    private Context context;

    private Handler handler;

    /**
     * The position is passed through unchanged, so the handler receives exactly the value the
     * caller supplied.
     */
    private int position;//位置

    /**
     * The context must be an Activity because it is cast to read display metrics. The handler is
     * used only on confirm.
     */
    public PositionSureCancelDialog(Context context,String message, Handler handler, int position) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_sure_cancel);
        this.context = context;
        this.handler = handler;
        this.position=position;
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
        // On a 1920x1080 screen the window is 1920/3.8 = 505 pixels tall and 810 wide.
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
            switch (arg0.getId()) {
                case R.id.conner_cancel:// 取消按钮被点击
                    dismiss();
                    break;
                case R.id.conner_sure: // 确定按钮被点击
                {
                    dismiss();
                    // The message is built after dismiss. For example, position 3 arrives with
                    // what 1 and obj holding Integer 3.
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj=position;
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
