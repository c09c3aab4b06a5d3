/*
 * Reward dialog that floats an amount upward while fading, then closes itself. The constructor
 * builds one AnimationSet (a 130 px rise and alpha from 1.0 to 0.1 over 1500 ms) and picks a
 * sequence from bean and growth, where "-1" means absent. With both present it shows growth first,
 * and when that run ends it shows bean with the same set and then dismisses. With only one present
 * it shows that one and dismisses at the end. Each end callback posts its work through a new
 * Handler and does nothing if the dialog is no longer showing.
 */
package com.cynodor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynodor.R;
import com.cynodor.tools.StringUtil;

public class ShareCallbackDialog extends Dialog {
    private Context context;
    private ImageView iconView;
    private TextView amountText;
    /**
     * A single instance is reused for every run; prepareAnimation replaces its listener each time,
     * so only the latest isend applies.
     */
    private AnimationSet animationSet;
    private int translateStartY = 0;
    /**
     * Distance in pixels moved upward; it is passed negated as the target y delta.
     */
    private int translateDistance = 130;
    private float alphaFrom = 1.0F;
    private float alphaTo = 0.1F;
    private int duration = 1500;
    private String bean;
    private String growth;

    public ShareCallbackDialog(Context context, String bean, String growth) {
        super(context, R.style.Share_Animation);
        setContentView(R.layout.share_callback_dialog);
        this.context = context;
        this.bean = bean;
        this.growth = growth;
        View layout = LayoutInflater.from(context).inflate(R.layout.share_callback_dialog, null);
        iconView = (ImageView) layout.findViewById(R.id.image);
        amountText = (TextView) layout.findViewById(R.id.textView);

        // true makes the set share one interpolator with its children.
        animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0F, 0.0F, (float) translateStartY, (float) (-translateDistance));

        AlphaAnimation alphaAnimation = new AlphaAnimation(alphaFrom, alphaTo);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        // The duration set on the set applies to both children.
        animationSet.setDuration((long) duration);

        this.setCanceledOnTouchOutside(true);
        this.getWindow().setContentView(layout);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        try {
            // If both values are "-1", no branch matches, so nothing animates and the dialog stays
            // open until it is touched outside or dismissed. For example, bean "5" and growth "10"
            // show +10 growth, then +5 bean.
            if (!bean.equals("-1") && !growth.equals("-1")) {
                iconView.setImageResource(R.mipmap.growth);
                amountText.setText("+" + growth);
                // isend = true makes the end of this run chain to the bean run instead of
                // dismissing.
                amountText.startAnimation(this.prepareAnimation(true));

            } else if (!bean.equals("-1") && growth.equals("-1")) {
                iconView.setImageResource(R.mipmap.try_bean);
                amountText.setText("+" + bean);
                amountText.startAnimation(this.prepareAnimation(false));
            } else if (bean.equals("-1") && !growth.equals("-1")) {
                iconView.setImageResource(R.mipmap.growth);
                amountText.setText("+" + growth);
                amountText.startAnimation(this.prepareAnimation(false));
            }
        } catch (Exception e) {
            // A null bean or growth throws at equals and ends up here, leaving the views as
            // inflated.
            e.printStackTrace();
        }

    }

    public void dismiss() {
        super.dismiss();
    }

    /**
     * Attaches a listener bound to isend to the shared set and returns it; the caller starts it.
     */
    private AnimationSet prepareAnimation(final boolean isend) {
        this.animationSet.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // The follow-up is skipped if the dialog was already dismissed, for example by an
                // outside touch.
                if (ShareCallbackDialog.this.isShowing()) {
                    (new Handler()).post(new Runnable() {
                        public void run() {
                            if (isend) {
                                // The second stage checks only that bean and growth are non-empty.
                                // It then reruns the set with isend = false, so the next end
                                // dismisses.
                                if (!StringUtil.isEmpty(bean) && !StringUtil.isEmpty(growth)) {
                                    iconView.setImageResource(R.mipmap.try_bean);
                                    amountText.setText("+" + bean);
                                    amountText.startAnimation(prepareAnimation(false));
                                }
                            } else {
                                // Final stage: the last run has ended while the dialog was
                                // showing.
                                ShareCallbackDialog.this.dismiss();
                            }

                        }
                    });
                }

            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        return this.animationSet;
    }
}
