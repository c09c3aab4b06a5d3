/*
 * A ViewFlipper that cycles the views passed to setViews every 5000 ms, using in and out
 * animations loaded from resources. Each view's click is forwarded to the item listener with the
 * view's index in the list. Flipping starts only when there are two or more views.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.cynodor.R;

import java.util.List;

public class UPMarqueeView extends ViewFlipper {


    private Context context;
    private boolean durationSet = false;
    private int flipInterval = 5000;
    private int animDuration = 500;
    private OnItemClickListener itemClickListener;

    public UPMarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimations(context, attrs, 0);
    }

    /**
     * The resource animations keep their own durations unless durationSet is true. In that case
     * animDuration, 500 ms, overrides both.
     */
    private void initAnimations(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        this.setFlipInterval(flipInterval);

        //设置动画效果
        Animation rIn = AnimationUtils.loadAnimation(this.context, R.anim.anim_marquee_in);
        if (durationSet) {
            rIn.setDuration(animDuration);
        }
        this.setInAnimation(rIn);
        Animation rOut = AnimationUtils.loadAnimation(this.context, R.anim.anim_marquee_out);
        if (durationSet) {
            rOut.setDuration(animDuration);
        }
        this.setOutAnimation(rOut);
    }

    public void setViews(List<View> views) {
        try {
            // A null or empty list returns early and leaves the current children in place.
            if (views == null || views.size() == 0) {
                return;
            }
            removeAllViews();
            
            for (int i = 0; i < views.size(); i++) {
                final int position = i;
                
                // Each listener captures its own index. The item listener is read at click time,
                // so it can be set before or after setViews.
                views.get(i).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(position, views.get(position));
                        }
                    }
                });
                
                // A view that already has a parent makes addView throw. The catch below prints the
                // error and leaves the views added so far.
                this.addView(views.get(i));
            }

            // A single view is shown without flipping.
            if (views.size() != 1) {
                this.startFlipping();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }
}
