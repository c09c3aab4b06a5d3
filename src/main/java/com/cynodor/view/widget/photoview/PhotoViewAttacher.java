/*
 * Keeps three matrices: baseMatrix fits the drawable into the view, suppMatrix holds the user's
 * zoom and pan, and drawMatrix is their product, which the view draws. Each gesture changes
 * suppMatrix and then calls applyMatrix, which finds the image's rectangle on screen, shifts
 * suppMatrix so the image is centred or covers the view edge to edge, and sets the image matrix.
 * update() must run after the drawable or view size changes, and it resets the zoom.
 */
package com.cynodor.view.widget.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Makes an ImageView zoomable: the image is fitted to the view, pinched or double-tapped to zoom
 * (1x to 3x) and dragged while zoomed; a drag past the image's edge goes to the parent (a pager).
 * A single tap is reported on the photo, with x and y as fractions of the image, or on the view
 * around it.
 */
public class PhotoViewAttacher implements View.OnTouchListener {

    /**
     * Scales of suppMatrix, relative to the fitted image rather than the drawable's pixels.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 2f;
    private static final float MAX_SCALE = 3f;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * Reused by every getDisplayRect call, so its values change on the next call and must not be
     * kept.
     */
    private final RectF displayRect = new RectF();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private OnPhotoTapListener photoTapListener;
    private OnViewTapListener viewTapListener;

    public PhotoViewAttacher(ImageView view) {
        this.imageView = view;
        view.setScaleType(ImageView.ScaleType.MATRIX);
        view.setOnTouchListener(this);
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = detector.getScaleFactor();
                // Clamps the step so the scale stays within 1x to 3x. Example: at 2.5x, a pinch
                // factor of 1.5 is cut to 3 / 2.5 = 1.2, giving exactly 3x.
                factor = Math.max(MIN_SCALE / scale, Math.min(MAX_SCALE / scale, factor));
                // Scales about the pinch's focus point. applyMatrix then corrects the position.
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Skips drags during a pinch, so two-finger movement only zooms.
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                // The distances are previous minus current position, so they are negated to move
                // the image with the finger.
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                // At the edge the image cannot move further, so the parent may take the drag.
                RectF rect = getDisplayRect();
                // A rightward drag (distanceX < 0) is at the edge once the image's left is at or
                // right of the view's left, and a leftward drag is at the edge once its right is
                // at or left of the view's right. At 1x the fitted image never overhangs, so every
                // drag goes to the parent.
                boolean atEdge = rect == null || (distanceX < 0 && rect.left >= 0)
                        || (distanceX > 0 && rect.right <= imageView.getWidth());
                ViewParent parent = imageView.getParent();
                if (parent != null) {
                    // Until the image reaches that edge, the parent is told not to intercept, so
                    // the drag pans the image.
                    parent.requestDisallowInterceptTouchEvent(!atEdge);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles: below 2x it zooms to 2x, at or above 2x it returns to 1x. Example: at
                // 1x the factor is 2, and at 3x it is 1 / 3.
                float target = getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE;
                float factor = target / getScale();
                suppMatrix.postScale(factor, factor, e.getX(), e.getY());
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                // Inside the image the tap is given as fractions: 50 px right of the left edge of
                // a 200-px-wide image reports x = 0.25.
                if (rect != null && rect.contains(e.getX(), e.getY())) {
                    if (photoTapListener != null) {
                        photoTapListener.onPhotoTap(imageView, (e.getX() - rect.left) / rect.width(),
                                (e.getY() - rect.top) / rect.height());
                    }
                } else if (viewTapListener != null) {
                    // Outside the image, or with no drawable, the tap goes to the view listener in
                    // view pixels.
                    viewTapListener.onViewTap(imageView, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && v.getParent() != null) {
            // Each new gesture starts by blocking the parent. onScroll lifts the block once the
            // image is at an edge.
            v.getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The scale detector runs first, so isInProgress is up to date when onScroll checks it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Consumes every event so that the view gets the rest of the gesture.
        return true;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        this.viewTapListener = listener;
    }

    /**
     * Fits a new image or view size to the view's centre and resets the zoom.
     */
    public void update() {
        Drawable drawable = imageView.getDrawable();
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        baseMatrix.reset();
        suppMatrix.reset();
        // With no drawable, a zero view size, or a drawable without an intrinsic size, baseMatrix
        // stays the identity.
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // Fits the whole image centred and keeps its aspect ratio. Example: a 2000x1000 image
            // in a 1000x1000 view is scaled by 0.5 to 1000x500 and placed 250 down.
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        // Reads the x scale only. Every scale here uses equal factors on both axes.
        return values[Matrix.MSCALE_X];
    }

    private RectF getDisplayRect() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        drawMatrix.set(baseMatrix);
        // Base first, then the user's changes on top, both in view coordinates.
        drawMatrix.postConcat(suppMatrix);
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Maps the drawable's own bounds to where the image is drawn in the view.
        drawMatrix.mapRect(displayRect);
        return displayRect;
    }

    /**
     * Keeps the image centred where it is smaller than the view, and its edges at or beyond the
     * view's edges where it is larger, then shows it.
     */
    private void applyMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            float dx = bound(rect.left, rect.right, imageView.getWidth());
            float dy = bound(rect.top, rect.bottom, imageView.getHeight());
            suppMatrix.postTranslate(dx, dy);
            // Run again so drawMatrix includes the shift just added.
            getDisplayRect();
        }
        // With no drawable there is nothing to bound, so the base matrix is set.
        imageView.setImageMatrix(rect == null ? baseMatrix : drawMatrix);
    }

    private static float bound(float start, float end, int size) {
        // Narrower than the view: the offset that centres it. Example: left 100, right 500 in an
        // 800 view gives (800 - 400) / 2 - 100 = 100, moving left to 200. Wider: a left edge
        // inside the view is pulled back to 0, a right edge short of the view is pushed out to
        // size, and otherwise nothing moves.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }
}
