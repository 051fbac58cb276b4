package com.eraser.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view and lets fingers zoom and pan it. The image matrix
 * is the fitting matrix followed by the display matrix, the zoom and pan in view coordinates:
 * every pointer moves the image by the motion of the fingers' centre, and two or more pointers
 * scale it by the change of their spread, about that centre, between 1 and 8 times.
 * setImageBitmap keeps the display matrix, so strokes drawn while zoomed stay in place;
 * setImageBitmapReset replaces it. Layers fed the same touches, or given one layer's display
 * matrix, stay aligned.
 */
public class ImageViewTouch extends ImageView {
    public static final float MIN_ZOOM = 1f;
    public static final float MAX_ZOOM = 8f;
    public final Matrix baseMatrix = new Matrix();
    public final Matrix displayMatrix = new Matrix();
    public float lastX, lastY, lastSpan;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fitImage();
    }

    /**
     * Shows bitmap; with reset the display matrix becomes matrix, or none when that is null.
     */
    public void setImageBitmapReset(Bitmap bitmap, boolean reset, Matrix matrix) {
        if (reset) {
            displayMatrix.reset();
            if (matrix != null) {
                displayMatrix.set(matrix);
            }
        }
        setImageBitmap(bitmap);
    }

    public Matrix getDisplayMatrix() {
        return new Matrix(displayMatrix);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A lifting finger no longer counts, so the next move starts from the fingers that stay.
        int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0, y = 0, span = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != lifted) {
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
        }
        x /= count;
        y /= count;
        if (count > 1) {
            for (int i = 0; i < event.getPointerCount(); i++) {
                if (i != lifted) {
                    span += (float) Math.hypot(event.getX(i) - x, event.getY(i) - y);
                }
            }
            span /= count;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            displayMatrix.postTranslate(x - lastX, y - lastY);
            if (span > 0 && lastSpan > 0) {
                float[] values = new float[9];
                displayMatrix.getValues(values);
                float scale = values[Matrix.MSCALE_X];
                float factor = Math.max(MIN_ZOOM / scale, Math.min(MAX_ZOOM / scale, span / lastSpan));
                displayMatrix.postScale(factor, factor, x, y);
            }
            applyMatrix();
        }
        lastX = x;
        lastY = y;
        lastSpan = span;
        return true;
    }

    /**
     * Fits the drawable inside the view, centred, keeping its proportions.
     */
    public void fitImage() {
        Drawable drawable = getDrawable();
        baseMatrix.reset();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    public void applyMatrix() {
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(displayMatrix);
        setImageMatrix(matrix);
    }
}
