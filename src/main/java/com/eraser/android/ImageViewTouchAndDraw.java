package com.eraser.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An erase layer. The screens draw on its bitmap themselves and hand it touches for zoom and pan
 * only after putting it in IMAGE mode; until then it ignores touches, so a layer never moves out
 * of step with the others on its own.
 */
public class ImageViewTouchAndDraw extends ImageViewTouch {

    public enum DrawMode {
        IMAGE
    }

    public DrawMode drawMode;

    public ImageViewTouchAndDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawMode(DrawMode drawMode) {
        this.drawMode = drawMode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return drawMode == DrawMode.IMAGE && super.onTouchEvent(event);
    }
}
