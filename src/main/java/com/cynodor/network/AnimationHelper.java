/*
 * Keeps one shown flag per instance, starting hidden, and starts the platform fade only when that
 * flag flips, so repeated calls in the same state do nothing. Only an animation is started; the
 * view's visibility is left as it is.
 */
package com.cynodor.network;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Fades the back-to-top button in and out. The scroll listeners call show or hide on every scroll
 * step, so only a change of state starts an animation.
 */
public class AnimationHelper {
    private boolean shown = false;

    public void show(Context context, View view) {
        if (!shown) {
            shown = true;
            view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        }
    }

    public void hide(Context context, View view) {
        if (shown) {
            shown = false;
            view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
        }
    }
}
