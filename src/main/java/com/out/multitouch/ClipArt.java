package com.out.multitouch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * One image pasted over the background. One finger moves it; two fingers also scale it by the
 * change of their distance and rotate it by the change of their angle. A touch first clicks it,
 * which lets the screen deselect every clip art, and then selects it, drawing a border round it;
 * a new clip art starts selected.
 */
public class ClipArt extends FrameLayout {
    /**
     * Set while a native ad covers the screen; no clip art takes touches then.
     */
    public static boolean nativeAdVisible;
    public ImageView imageView;
    public float lastX, lastY, lastSpan, lastAngle;

    public ClipArt(Context context) {
        super(context);
    }

    /**
     * The image keeps its pixel size, shrunk to fit within width x height when it is larger; 0 by 0
     * sets no limit.
     */
    public ClipArt(Context context, Bitmap bitmap, int width, int height) {
        super(context);
        float scale = 1f;
        if (width > 0 && height > 0) {
            scale = Math.min(1f, Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight()));
        }
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(bitmap);
        addView(imageView, new LayoutParams(Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale)));
        int border = Math.round(2 * getResources().getDisplayMetrics().density);
        setPadding(border, border, border, border);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        select();
    }

    private void select() {
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke(getPaddingLeft(), 0xFF2196F3);
        setBackground(frame);
    }

    public void deselect() {
        setBackground(null);
    }

    public void setNativeAdVisibility(boolean visible) {
        nativeAdVisible = visible;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (nativeAdVisible) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            performClick();
            select();
        }
        // Pointers in the parent's coordinates, so that moving this view does not move them.
        int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float[] points = new float[2 * event.getPointerCount()];
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != lifted) {
                points[2 * count] = event.getX(i);
                points[2 * count + 1] = event.getY(i);
                count++;
            }
        }
        getMatrix().mapPoints(points);
        float x = 0, y = 0;
        for (int i = 0; i < count; i++) {
            x += points[2 * i] / count;
            y += points[2 * i + 1] / count;
        }
        float span = 0, angle = 0;
        if (count > 1) {
            span = (float) Math.hypot(points[2] - points[0], points[3] - points[1]);
            angle = (float) Math.toDegrees(Math.atan2(points[3] - points[1], points[2] - points[0]));
        }
        if (action == MotionEvent.ACTION_MOVE) {
            setTranslationX(getTranslationX() + x - lastX);
            setTranslationY(getTranslationY() + y - lastY);
            if (span > 0 && lastSpan > 0) {
                setScaleX(getScaleX() * span / lastSpan);
                setScaleY(getScaleY() * span / lastSpan);
                setRotation(getRotation() + angle - lastAngle);
            }
        }
        lastX = x;
        lastY = y;
        lastSpan = span;
        lastAngle = angle;
        return true;
    }
}
