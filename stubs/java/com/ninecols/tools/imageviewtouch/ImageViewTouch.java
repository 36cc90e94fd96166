/*
 * Replacement for the ninecols ImageViewTouch widget: an ImageView that a two-finger pinch zooms
 * between the bounds given to setImageBitmap, telling its OnPageScaleListener when a pinch begins
 * and the scale it ends at.
 */
package com.ninecols.tools.imageviewtouch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView {

    public interface OnPageScaleListener {
        void onScaleBegin();

        void onScaleEnd(float scale);
    }

    private final Matrix baseMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final ScaleGestureDetector detector;
    private OnPageScaleListener listener;
    private float scale = 1.0f;
    private float minZoom = 1.0f;
    private float maxZoom = 1.0f;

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

    /** Shows the bitmap through matrix (none: as it is), zoomable from minZoom to maxZoom. */
    public void setImageBitmap(Bitmap bitmap, Matrix matrix, float minZoom, float maxZoom) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        baseMatrix.reset();
        if (matrix != null) {
            baseMatrix.set(matrix);
        }
        displayMatrix.reset();
        scale = 1.0f;
        super.setImageBitmap(bitmap);
        applyMatrix();
    }

    private void applyMatrix() {
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(displayMatrix);
        setImageMatrix(m);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return true;
    }
}
