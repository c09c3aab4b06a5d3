/*
 * Two overloads drive the web page's progress bar. One animates it between values while loading;
 * the other fades it out at the finish and resets it through a flag shared with WebActivity.
 */
package com.cynodor.network;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ProgressBar;

import com.cynodor.view.activity.WebActivity;

/**
 * The web page's loading bar.
 */
public class ProgressBarUtils {

    /** Moves the bar smoothly from lastProgress to newProgress. */
    public static void animateProgress(ProgressBar bar, int newProgress, int lastProgress) {
        // Animates through the bar's setProgress setter, e.g. from 30 to 60 over 300 ms.
        ObjectAnimator animator = ObjectAnimator.ofInt(bar, "progress", lastProgress, newProgress);
        animator.setDuration(300);
        animator.start();
    }

    /**
     * The page finished at progress: fades the bar out, then hides and empties it and clears
     * WebActivity.isAnimStart, so the next page's finish fades out again.
     */
    public static void animateProgress(final ProgressBar bar, int progress) {
        ObjectAnimator fade = ObjectAnimator.ofFloat(bar, "alpha", 1f, 0f);
        fade.setDuration(500);
        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs only once the fade ends; alpha stays at 0 afterwards, so code that shows
                // the bar again must set alpha back to 1.
                bar.setVisibility(View.GONE);
                bar.setProgress(0);
                WebActivity.isAnimStart = false;
            }
        });
        fade.start();
    }
}
