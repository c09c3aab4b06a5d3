/*
 * Clips the ImageView's normal drawing to a circle centred in the view, whose radius is half the
 * shorter side. When a border width is set, it then strokes a ring inside that circle. The path
 * and paint are reused across draws, and only the stroke width changes.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image cut to the largest circle that fits the view (for avatars),
 * with an optional ring in the app's accent colour along the edge.
 */
public class CircleImageView extends ImageView {

    private final Path circle = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int borderWidth;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xfff3511d);
    }

    /**
     * Ring width in pixels; 0 draws no ring.
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // A 200 x 120 view gives a centre of (100, 60) and a radius of 60.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // Draws only the image pixels inside the circle.
        circle.reset();
        circle.addCircle(cx, cy, radius, Path.Direction.CW);
        int saved = canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        // Restoring lifts the clip so that the ring and anything drawn later are not cut by it.
        canvas.restoreToCount(saved);
        if (borderWidth > 0) {
            borderPaint.setStrokeWidth(borderWidth);
            // A stroke is centred on its circle, so pulling the radius in by half the width keeps
            // the ring inside the clip. A width of 4 on a radius of 60 draws at 58 and covers 56
            // to 60.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }
}
