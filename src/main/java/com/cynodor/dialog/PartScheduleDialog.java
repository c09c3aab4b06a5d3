/*
 * Confirmation dialog shown after a booking or joining, built entirely in the constructor from the
 * status and group values passed in. The constructor inflates its layout, sizes the window to 74%
 * of the display width, and fills in a group line and one of two hint texts. It then wires the
 * share button and the close area to one click listener. Closing only dismisses, while sharing
 * dismisses and sends a message code to the caller's Handler. Any exception during setup is caught
 * and ignored, so setup stops wherever it failed.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.view.widget.ClickDebounceListener;

/**
 * 参与该活动时的提示
 */
public class PartScheduleDialog extends Dialog {
    private Context context;
    private Handler handler;
    private String emptyText = "";

    /**
     * "-1" hides the group line; any other value is formatted into the groupth_text string.
     */
    private String groupth;
    /**
     * "0" selects the first hint text; any other value selects the second.
     */
    private String status;


    public PartScheduleDialog(Context context, Handler handler,String status,String groupth) {
        super(context, R.style.dialog);
        // All setup below, including the cast to Activity, runs inside this try, so a context that
        // is not an Activity stops setup without any error shown.
        try {
            this.context = context;
            this.handler = handler;
            this.status=status;
            this.groupth=groupth;
            // This layout is later replaced by the separately inflated copy set on the window
            // below, and every widget found here comes from that copy.
            setContentView(R.layout.part_or_scheduledialog);
            WindowManager wm = ((Activity) context).getWindowManager();
            Display display = wm.getDefaultDisplay();
            int mwidth = display.getWidth();
            int mheight = display.getHeight();
            View layout = LayoutInflater.from(context).inflate(
                    R.layout.part_or_scheduledialog, null);

            TextView hint_text = (TextView) layout.findViewById(R.id.hint_text);
            TextView groupth_text=(TextView)layout.findViewById(R.id.groupth_text);
            LinearLayout groupth_layout=(LinearLayout)layout.findViewById(R.id.groupth_layout);
            Button share_bt = (Button) layout.findViewById(R.id.share_bt);
            LinearLayout shut_down_layout=(LinearLayout)layout.findViewById(R.id.shut_down_layout);
            //不可取消
            setCanceledOnTouchOutside(false);
            android.view.WindowManager.LayoutParams params = getWindow()
                    .getAttributes();
            // For example, a 1080 px wide display gives a width of (int)(799.2) = 799 px.
            params.width = (int) (mwidth * 0.74);
            getWindow().setAttributes(params);
            getWindow().setContentView(layout);
            // Clearing FLAG_ALT_FOCUSABLE_IM makes the window's input-method behaviour follow its
            // normal focusability.
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            // equals is called on the stored value, so a null groupth throws and is caught by the
            // surrounding catch.
            if (!this.groupth.equals("-1")){
                groupth_text.setText(String.format(context.getResources().getString(R.string.groupth_text),this.groupth));
                groupth_layout.setVisibility(View.VISIBLE);
            }else {
                groupth_layout.setVisibility(View.GONE);
            }
            if (status.equals("0")){
                hint_text.setText("预约成功");
            }else {
                hint_text.setText("参与成功");
            }
            share_bt.setOnClickListener(clickListener);
            shut_down_layout.setOnClickListener(clickListener);
        } catch (Exception e) {

        }

    }

    ClickDebounceListener clickListener = new ClickDebounceListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.shut_down_layout:
                    dismiss();
                    break;
                case R.id.share_bt:
                    dismiss();
                    // The dialog is dismissed first, and then the caller's handler receives what =
                    // 788443; the caller must match that code.
                    handler.sendEmptyMessage(788443);

                    break;

            }
        }
    };

}
