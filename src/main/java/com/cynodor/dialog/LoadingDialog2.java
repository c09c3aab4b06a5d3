/*
 * Shows a non-cancellable progress box whose icon, percentage text and hint text are switched by
 * updateState. Flags "1" and "2" show a finished state with a hint, and any other flag shows a
 * spinning icon with a percentage. The box can only be closed from code through dismiss.
 */
package com.cynodor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynodor.R;

public class LoadingDialog2 extends Dialog {

    private ImageView icon;

    private TextView percentText;

    private Context context;

    private TextView hintText;

    private RelativeLayout layout;

    public LoadingDialog2(Context context) {
        super(context, R.style.dialog);
        this.context = context;
        setContentView(R.layout.unbind_loading_dialog);
        // Neither a touch outside nor the back key closes it, so the caller must call dismiss.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        layout = (RelativeLayout) findViewById(R.id.loading_dialog_layout);
        icon = (ImageView) findViewById(R.id.loading_dialog_icon);
        percentText= (TextView) findViewById(R.id.loading_dialog_percentage);
        hintText= (TextView) findViewById(R.id.loading_dialog_hint);
        // Alpha 245 out of 255 leaves the background almost opaque.
        layout.getBackground().setAlpha(245);
    }

    /**
     * @param flag 状态标记："1"、"2" 显示提示文本，其它值显示进度百分比
     * @param content  提示文本或进度百分比文本
     */
    public void updateState(String flag, String content){
        // flag must not be null, as equals is called on it; both named flags stop the running
        // rotation and show the same success icon.
        if(flag.equals("1")){
            percentText.setVisibility(View.INVISIBLE);
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(content);
            icon.clearAnimation();
            icon.setImageResource(R.mipmap.loading_success);
        }else if(flag.equals("2")){
            percentText.setVisibility(View.INVISIBLE);
            hintText.setVisibility(View.VISIBLE);
            hintText.setText(content);
            icon.clearAnimation();
            icon.setImageResource(R.mipmap.loading_success);
        }else{//更新进度百分比
            hintText.setVisibility(View.INVISIBLE);
            percentText.setVisibility(View.VISIBLE);
            icon.setImageResource(R.mipmap.default_ptr_rotate);
            percentText.setText(content);
            //设置旋转动画
            Animation operatingAnim = AnimationUtils.loadAnimation(this.context, R.anim.loading_rotate);
            icon.startAnimation(operatingAnim);
        }
    }

    @Override
    public void dismiss() {
        // Any exception from the base dismiss is printed and swallowed, so it never reaches the
        // caller.
        try {
            super.dismiss();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

}
