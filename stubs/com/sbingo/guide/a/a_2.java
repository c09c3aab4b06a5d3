// Stands in for the guide overlay library's builder (com.sbingo.guide.a.a_2, as the app names it):
// a dimmed overlay over the activity that cuts a hole around each target in turn and shows the
// target's guide view beside it.
package com.sbingo.guide.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    private final Activity activity;
    private final boolean clickToNext;
    private final List<Step> steps = new ArrayList<>();
    private Overlay overlay;
    private int current;

    /**
     * version: the app keeps its own record of which version saw the guide, so it is not used here.
     * clickToNext: a click anywhere on the overlay also goes on to the next target.
     */
    public a_2(Activity activity, String version, boolean clickToNext) {
        this.activity = activity;
        this.clickToNext = clickToNext;
    }

    /** Adds a target with its guide view. */
    public void a(View target, View guideView, b direction, c shape) {
        a(target, guideView, direction, shape, 0, 0);
    }

    /** Adds a target; xOffset moves the guide view right, yOffset away from the target. */
    public void a(View target, View guideView, b direction, c shape, int xOffset, int yOffset) {
        steps.add(new Step(target, guideView, direction, shape, xOffset, yOffset));
    }

    /** Shows the overlay with the first target. */
    public void a() {
        if (steps.isEmpty()) {
            return;
        }
        current = 0;
        overlay = new Overlay(activity);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.show(steps.get(0));
    }

    /** Goes on to the next target, or removes the overlay after the last. */
    public void b() {
        if (overlay == null) {
            return;
        }
        current++;
        if (current < steps.size()) {
            overlay.show(steps.get(current));
        } else {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            overlay = null;
        }
    }

    private static class Step {
        final View target;
        final View guideView;
        final b direction;
        final c shape;
        final int xOffset;
        final int yOffset;

        Step(View target, View guideView, b direction, c shape, int xOffset, int yOffset) {
            this.target = target;
            this.guideView = guideView;
            this.direction = direction;
            this.shape = shape;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
        }
    }

    private class Overlay extends FrameLayout {
        private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect hole = new Rect();
        private Step step;

        Overlay(Context context) {
            super(context);
            setWillNotDraw(false);
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // the overlay takes every touch, so the screen below can't be used while it is up
            setClickable(true);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickToNext) {
                        b();
                    }
                }
            });
        }

        void show(Step next) {
            removeAllViews();
            step = next;
            addView(step.guideView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            requestLayout();
            invalidate();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (step == null) {
                return;
            }
            int[] target = new int[2];
            int[] self = new int[2];
            step.target.getLocationInWindow(target);
            getLocationInWindow(self);
            int x = target[0] - self[0];
            int y = target[1] - self[1];
            hole.set(x, y, x + step.target.getWidth(), y + step.target.getHeight());

            View guide = step.guideView;
            int w = guide.getMeasuredWidth();
            int h = guide.getMeasuredHeight();
            int gx;
            int gy;
            if (step.direction == b.TOP) {
                gx = hole.centerX() - w / 2 + step.xOffset;
                gy = hole.top - h - step.yOffset;
            } else {
                gx = hole.right - w + step.xOffset;
                gy = hole.bottom + step.yOffset;
            }
            gx = Math.max(0, Math.min(gx, getWidth() - w));
            gy = Math.max(0, Math.min(gy, getHeight() - h));
            guide.layout(gx, gy, gx + w, gy + h);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            canvas.drawColor(Color.argb(0xb0, 0, 0, 0));
            if (step != null) {
                if (step.shape == c.CIRCULAR) {
                    float radius = Math.max(hole.width(), hole.height()) / 2f;
                    canvas.drawCircle(hole.exactCenterX(), hole.exactCenterY(), radius, clear);
                } else {
                    canvas.drawRect(hole, clear);
                }
            }
            canvas.restoreToCount(layer);
            super.dispatchDraw(canvas);
        }
    }
}
