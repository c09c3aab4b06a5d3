/*
 * Replaces ImageSpan drawing so that the drawable's vertical middle sits on the midpoint between
 * the font's ascent and descent, measured from the baseline y.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * ImageSpan of a drawable resource, drawn centred on the text line instead of on its baseline.
 */
public class ResourceImageSpan extends ImageSpan {

    public ResourceImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Middle of the text (between ascent and descent) minus half the image.
        int transY = y + (fm.descent + fm.ascent) / 2 - drawable.getBounds().bottom / 2;
        // Example: ascent -28, descent 8 and a 40-pixel-high image give transY = y - 10 - 20 = y -
        // 30, so the image runs from 30 above to 10 below the baseline, centred on y - 10 like the
        // text.
        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        // Undoes the translation so later text on the canvas is not shifted.
        canvas.restore();
    }
}
