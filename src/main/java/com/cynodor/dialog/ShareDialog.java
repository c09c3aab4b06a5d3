/*
 * Shows a full-width share panel anchored to the bottom of the screen, with five share targets and
 * a cancel button. A tap on a target dismisses the panel and posts a target-specific message code
 * to the Handler passed to the constructor, which decides what each code means. Cancel, or a touch
 * outside the panel, only dismisses it.
 */
package com.cynodor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.cynodor.R;
import com.cynodor.view.widget.ClickDebounceListener;

public class ShareDialog extends Dialog {
    private Context context;
    private Handler handler;

    /**
     * One listener serves all six buttons and branches on view id. The debounce base class is what
     * calls onDebouncedClick.
     */
    ClickDebounceListener shareListener=new ClickDebounceListener() {
        @Override
        public void onDebouncedClick(View view) {
            Message msg = new Message();
            // Codes are wechat 11132, QQ_Share 3333, wechatMoments 2223, Qzone 33334 and sinaweibo
            // 33335; each target dismisses first, then sends, so the Handler runs after the panel
            // begins closing.
            switch (view.getId()){
                case R.id.wechat:
                    dismiss();
                    msg.what=11132;
                    handler.sendMessage(msg);
                    break;

                case R.id.QQ_Share:
                    dismiss();
                    msg.what=3333;
                    handler.sendMessage(msg);
                    break;

                case R.id.wechatMoments:
                    dismiss();
                    msg.what=2223;
                    handler.sendMessage(msg);
                    break;
                case R.id.Qzone:
                    dismiss();
                    msg.what=33334;
                    handler.sendMessage(msg);
                    break;
                case R.id.sinaweibo:
                    dismiss();
                    msg.what=33335;
                    handler.sendMessage(msg);
                    break;
                // Cancel sends nothing to the Handler.
                case R.id.share_cancel:
                    dismiss();
                    break;
            }
        }
    };

    /**
     * The context must be an Activity, as it is cast to one to read the screen metrics.
     */
    public ShareDialog(Context context, Handler handler) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.project_share_dialog);

        this.context=context;
        this.handler=handler;

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Once set on the window below, this inflated view replaces the one from setContentView
        // above, so the listeners are attached to its children.
        View layout = LayoutInflater.from(context).inflate(
                R.layout.project_share_dialog, null);


        final ImageView  wechat = (ImageView) layout.findViewById(R.id.wechat);
        final ImageView  wechatMoments = (ImageView) layout.findViewById(R.id.wechatMoments);
        final ImageView  QQ_Share = (ImageView) layout.findViewById(R.id.QQ_Share);
        final ImageView  Qzone = (ImageView) layout.findViewById(R.id.Qzone);
        final ImageView  sinaweibo= (ImageView) layout.findViewById(R.id.sinaweibo);
        final Button share_cancel = (Button) layout.findViewById(R.id.share_cancel);

        // A touch outside dismisses the panel without posting any message.
        setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The height follows the content and the width is the full screen width in pixels, e.g.
        // 1080 on a 1080x1920 screen; with bottom gravity this makes a sheet along the bottom
        // edge.
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width=width;
        getWindow().setAttributes(params);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setContentView(layout);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        wechat.setOnClickListener(shareListener);
        wechatMoments.setOnClickListener(shareListener);
        QQ_Share.setOnClickListener(shareListener);
        share_cancel.setOnClickListener(shareListener);
        Qzone.setOnClickListener(shareListener);
        sinaweibo.setOnClickListener(shareListener);

    }
    @Override
    public void dismiss() {
        super.dismiss();
    }
}
