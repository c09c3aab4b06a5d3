/*
 * Draws a two-state switch itself: a rounded track whose colour blends between an off and an on
 * colour, and a white thumb whose position follows progress. setChecked keeps progress in step
 * with the checked state. When the view is attached it animates progress over 150 ms; otherwise it
 * jumps straight to the end value. onDraw reads progress on every frame, and onMeasure asks for a
 * 48 by 28 dp box that the drawing scales to whatever size it gets.
 */
package com.cynodor.view.widget.switchbutton;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch: a rounded track with a round thumb that slides to the right when checked.
 * A tap toggles it and calls the OnCheckedChangeListener.
 */
public class SwitchButton extends CompoundButton {

    private static final int COLOR_ON = 0xfff3511d;
    private static final int COLOR_OFF = 0xffdddddd;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    // Thumb position: 0 at the left (off), 1 at the right (on).
    private float progress;
    private ValueAnimator animator;

    /**
     * The button drawable and background are cleared so only onDraw's track and thumb show, and
     * progress starts at the end that matches the checked state the superclass holds after
     * construction.
     */
    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setButtonDrawable(null);
        setBackground(null);
        progress = isChecked() ? 1 : 0;
    }

    @Override
    public void setChecked(boolean checked) {
        // The change is measured before super.setChecked flips the state, so setting the same
        // value again returns early and never restarts an animation.
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        if (!changed) {
            return;
        }
        // A running animation is cancelled so two animators never write progress at once; the new
        // one starts from wherever the thumb stopped, for example 0.4 when reversed mid-slide.
        if (animator != null) {
            animator.cancel();
        }
        // Without a window there is nothing to animate on screen, so the thumb jumps to its end
        // and a redraw is requested.
        if (!isAttachedToWindow()) {
            progress = checked ? 1 : 0;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(progress, checked ? 1 : 0);
        animator.setDuration(150);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        // The inset is 1/14 of the height: at 28 dp tall that is 2 dp, leaving a 24 dp track of
        // radius 12 and a thumb of radius 10.
        float inset = height / 14;
        track.set(inset, inset, getWidth() - inset, height - inset);
        float radius = track.height() / 2;
        paint.setColor(blend(COLOR_OFF, COLOR_ON, progress));
        canvas.drawRoundRect(track, radius, radius, paint);
        float thumbRadius = radius - inset;
        // The thumb centre travels from left plus radius to right minus radius; with a 44-wide
        // track, radius 12 and progress 0.5 it sits at left + 12 + 20 × 0.5 = left + 22, the
        // middle.
        float cx = track.left + radius + (track.width() - 2 * radius) * progress;
        paint.setColor(0xffffffff);
        canvas.drawCircle(cx, track.centerY(), thumbRadius, paint);
    }

    /**
     * Blends each RGB channel linearly by f, where 0 gives from and 1 gives to, and forces full
     * alpha; f stays within 0..1 as progress does, so each channel stays within 0..255.
     */
    private static int blend(int from, int to, float f) {
        int r = (int) (((from >> 16) & 0xff) + (((to >> 16) & 0xff) - ((from >> 16) & 0xff)) * f);
        int g = (int) (((from >> 8) & 0xff) + (((to >> 8) & 0xff) - ((from >> 8) & 0xff)) * f);
        int b = (int) ((from & 0xff) + ((to & 0xff) - (from & 0xff)) * f);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }
}
