/*
 * Shows a modal confirm/cancel box sized from the screen, with a caller-supplied message, and
 * reports a confirm to the caller's Handler. The constructor builds and wires the views. The
 * shared click listener dismisses the box on either button, and only on confirm does it post
 * message code 3684 to the Handler given at construction.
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
import com.cynodor.network.DensityUtils;
import com.cynodor.view.widget.ClickDebounceListener;

public class ConfirmDialog extends Dialog {
    private Context context;
    private int pendingValue;
    private Handler handler;

    /**
     * Confirm dismisses before posting, so the Handler runs after the box starts closing; cancel
     * posts nothing.
     */
    ClickDebounceListener clickListener=new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View view) {
            switch (view.getId()){
                case R.id.conner_sure:
                    dismiss();
                    Message msg = new Message();
                    msg.what=3684;
                    handler.sendMessage(msg);
                    break;

                case R.id.conner_cancel:
                    dismiss();
                    break;
            }
        }
    };

    /**
     * The context must be an Activity, since it is cast to one to read the screen size; any other
     * Context throws ClassCastException.
     */
    public ConfirmDialog(Context context, String hint, Handler handler) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_sure_cancel);

        this.context=context;
        this.handler=handler;
        this.pendingValue=pendingValue;

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // This second inflation is what the window shows, because
        // getWindow().setContentView(layout) below replaces the view set earlier, so the listeners
        // must be attached to views found in it.
        View layout = LayoutInflater.from(context).inflate(
                R.layout.dialog_sure_cancel, null);


        final TextView sure = (TextView) layout.findViewById(R.id.conner_sure);
        final TextView msg = (TextView) layout.findViewById(R.id.dialog_msg);
        final TextView cancel = (TextView) layout.findViewById(R.id.conner_cancel);

        msg.setText(hint);
        msg.setLineSpacing(DensityUtils.dp2px(context, 2.0F), 1);
        sure.setText("去分享");

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // On a 1080x1920 screen this gives 505 px high (1920/3.8 = 505.26, truncated) and 810 px
        // wide.
        params.height = (int) (height/3.8);
        params.width=(int) (width*0.75);
        getWindow().setAttributes(params);
        getWindow().setContentView(layout);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        sure.setOnClickListener(clickListener);
        cancel.setOnClickListener(clickListener);
    }
    @Override
    public void dismiss() {
        super.dismiss();
    }
}
