/*
 * Asks the user to confirm an unbind for one platform account, showing a caller-supplied title and
 * message in a box sized from the screen. Confirm posts message code 1457 to the caller's Handler,
 * carrying the platform and id from the constructor in a Bundle under keys auth_platform and
 * auth_id, then dismisses. Cancel and the close area only dismiss.
 */
package com.cynodor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.view.widget.ClickDebounceListener;

public class UnbindDialog extends Dialog {

    private Context context;

    private Handler handler;

    private Message message=new Message();

    private String authId;

    private String authPlatform;

    private LinearLayout shutDownLayout;

    /**
     * Here the message is sent before dismiss is called, and a fresh Message and Bundle are built
     * on each confirm.
     */
    ClickDebounceListener clickListener = new  ClickDebounceListener(){
        @Override
        public  void onDebouncedClick(View view){
            switch(view.getId()){
                case R.id.conner_sure:
                    Message msg = new Message();
                    msg.what= 1457;
                    Bundle bundle= new Bundle();
                    bundle.putString("auth_platform",authPlatform);
                    bundle.putString("auth_id",authId);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    dismiss();
                    break;

                case R.id.conner_cancel:
                    dismiss();
                    break;
                case R.id.shut_down_layout:
                   dismiss();
                    break;
            }
        }

    };
    /**
     * The context must be an Activity because it is cast to one for the screen metrics; the auth
     * values are stored as given and read only when confirm is tapped.
     */
    public  UnbindDialog(Context context,Handler handler,String dialog_titleStr,String dialog_msgStr,String auth_platform,String auth_id) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_unbind);
        this.authPlatform=auth_platform;
        this.authId=auth_id;

        this.context=context;

        this.handler=handler;

        // Neither the back key nor a touch outside closes the box, leaving the three tappable
        // views as the only ways out.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);



        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        View layout = LayoutInflater.from(context).inflate(
                R.layout.dialog_unbind, null);

        shutDownLayout= (LinearLayout)layout.findViewById(R.id.shut_down_layout);
        final TextView dialog_title = (TextView) layout.findViewById(R.id.dialog_title);
        final TextView dialog_msg = (TextView) layout.findViewById(R.id.dialog_msg);
        dialog_title.setText(dialog_titleStr);
        dialog_msg.setText(dialog_msgStr);
        final TextView sure = (TextView) layout.findViewById(R.id.conner_sure);
        final TextView cancel = (TextView) layout.findViewById(R.id.conner_cancel);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // On a 1080x1920 screen, 1920/3.5 = 548.57 truncates to 548 px high, and 1080*0.75 gives
        // 810 px wide.
        params.height = (int) (height/3.5);
        params.width=(int) (width*0.75);
        getWindow().setAttributes(params);
        // Setting this separately inflated layout on the window replaces the earlier content view,
        // which is why the views are looked up in layout rather than with findViewById.
        getWindow().setContentView(layout);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        sure.setOnClickListener(clickListener);
        cancel.setOnClickListener(clickListener);
        shutDownLayout.setOnClickListener(clickListener);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
