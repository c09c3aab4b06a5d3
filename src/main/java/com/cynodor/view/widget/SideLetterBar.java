/*
 * Splits its height into equal rows, one per entry of letters, draws each entry centred in its row
 * and maps a touch's y back to a row. Down and move events highlight the row under the finger and
 * call the listener only when the row changes. Every other action clears the highlight.
 * setmHistoryCities switches letters between the fixed index and a copy with the history entry
 * first.
 */
package com.cynodor.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * Letter index beside the city list: touching or sliding over a letter reports it. "历史" is
 * listed only while there are history cities.
 */
public class SideLetterBar extends View {

    private static final String HISTORY = "历史";
    private static final String[] INDEX = {"热门", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * Either INDEX itself or a new array one longer. INDEX is never written.
     */
    private String[] letters = INDEX;
    /**
     * Highlighted row, or -1 when none. It also keeps the listener from being called again for the
     * same row during one drag.
     */
    private int choose = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnLetterChangedListener letterChangedListener;

    public SideLetterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 scaled pixels, so the letters follow the user's font size setting.
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setmHistoryCities(List<?> historyCities) {
        // A null list throws here. An empty one restores the plain index.
        if (historyCities.isEmpty()) {
            letters = INDEX;
        } else {
            letters = new String[INDEX.length + 1];
            letters[0] = HISTORY;
            System.arraycopy(INDEX, 0, letters, 1, INDEX.length);
        }
        invalidate();
    }

    public void setOnLetterChangedListener(OnLetterChangedListener listener) {
        this.letterChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = (float) getHeight() / letters.length;
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#f3511d") : Color.parseColor("#666666"));
            // Centres the text in row i: ascent is negative, so the baseline lands half the text
            // height below the row's middle. Example: itemHeight 40, ascent -11, descent 3 give
            // 40i + 24, and the text spans 13 to 27.
            float baseline = itemHeight * i + (itemHeight - paint.ascent() - paint.descent()) / 2;
            canvas.drawText(letters[i], getWidth() / 2f, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Row under the finger. With the plain 27-entry index on a 540-pixel bar, y = 100 gives
        // 100 / 540 * 27 = 5 after truncation, the entry E. The clamp keeps drags above or below
        // the bar on the first or last row.
        int index = (int) (event.getY() / getHeight() * letters.length);
        index = Math.max(0, Math.min(letters.length - 1, index));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setBackgroundColor(Color.parseColor("#22000000"));
                if (index != choose) {
                    choose = index;
                    if (letterChangedListener != null) {
                        letterChangedListener.onLetterChanged(letters[index]);
                    }
                    invalidate();
                }
                break;
            default:
                // Up, cancel and any other action end the selection, so the next touch reports its
                // letter again even if it is the same one.
                setBackgroundColor(Color.TRANSPARENT);
                choose = -1;
                invalidate();
                break;
        }
        // Claims every event, so the whole gesture stays with this bar after the down.
        return true;
    }

    public interface OnLetterChangedListener {
        void onLetterChanged(String letter);
    }
}
