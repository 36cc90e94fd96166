/*
 * Replacement for the ninecols ImageViewTouch widget: an ImageView that shows its picture whole,
 * centred, that a two-finger pinch zooms between the bounds given to setImageBitmap, telling its
 * OnPageScaleListener when a pinch begins and the scale it ends at, and that a one-finger drag pans
 * while zoomed in, keeping the picture over the view.
 */
package com.ninecols.tools.imageviewtouch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView {

    public interface OnPageScaleListener {
        void onScaleBegin();

        void onScaleEnd(float scale);
    }

    private Matrix givenMatrix;
    private final Matrix displayMatrix = new Matrix();
    private final ScaleGestureDetector detector;
    private OnPageScaleListener listener;
    private float scale = 1.0f;
    private float minZoom = 1.0f;
    private float maxZoom = 1.0f;
    private boolean dragging;
    private float lastX;
    private float lastY;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                if (listener != null) {
                    listener.onScaleBegin();
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float next = Math.max(minZoom, Math.min(maxZoom, scale * d.getScaleFactor()));
                displayMatrix.postScale(next / scale, next / scale, d.getFocusX(), d.getFocusY());
                scale = next;
                applyMatrix();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector d) {
                if (listener != null) {
                    listener.onScaleEnd(scale);
                }
            }
        });
    }

    public void setOnScaleListener(OnPageScaleListener listener) {
        this.listener = listener;
    }

    /** Shows the bitmap through matrix (none: fitted whole, centred), zoomable from minZoom to maxZoom. */
    public void setImageBitmap(Bitmap bitmap, Matrix matrix, float minZoom, float maxZoom) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        givenMatrix = matrix;
        displayMatrix.reset();
        scale = 1.0f;
        super.setImageBitmap(bitmap);
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    /** Base (given or fitted) then zoom and pan, moved so that no empty band shows past an edge. */
    private void applyMatrix() {
        Drawable picture = getDrawable();
        if (picture == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF bounds = new RectF(0, 0, picture.getIntrinsicWidth(), picture.getIntrinsicHeight());
        RectF view = new RectF(0, 0, getWidth(), getHeight());
        Matrix m = new Matrix();
        if (givenMatrix != null) {
            m.set(givenMatrix);
        } else {
            m.setRectToRect(bounds, view, Matrix.ScaleToFit.CENTER);
        }
        m.postConcat(displayMatrix);
        m.mapRect(bounds);
        float dx = shift(bounds.left, bounds.right, view.right);
        float dy = shift(bounds.top, bounds.bottom, view.bottom);
        displayMatrix.postTranslate(dx, dy);
        m.postTranslate(dx, dy);
        setImageMatrix(m);
    }

    /** How far a span of the picture must move to cover 0..size, or to be centred in it if smaller. */
    private static float shift(float start, float end, float size) {
        if (end - start <= size) {
            return (size - start - end) / 2;
        }
        return start > 0 ? -start : end < size ? size - end : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        int action = event.getActionMasked();
        boolean oneFinger = event.getPointerCount() == 1
                && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
        if (oneFinger && dragging && scale > 1.0f) {
            displayMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            applyMatrix();
        }
        dragging = oneFinger;
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
