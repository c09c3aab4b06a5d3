/*
 * Loads the rotate animation once per instance and starts it on the given image. stop clears
 * whatever animation that image is running.
 */
package com.cynodor.network;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * Spins a list footer's loading image.
 */
public class LoadingAnimation {
    private final ImageView image;
    private final Animation rotate;

    public LoadingAnimation(Context context, ImageView image) {
        this.image = image;
        this.rotate = AnimationUtils.loadAnimation(context, com.cynodor.R.anim.loading_rotate);
    }

    public void start() {
        image.startAnimation(rotate);
    }

    public void stop() {
        image.clearAnimation();
    }
}
