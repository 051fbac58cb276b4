/*
 * Shows a bitmap, records touches as a freehand outline drawn as a stroked path over it, and shows
 * a 2× magnifier circle while a finger is down. onTouch adds points to the shared points list
 * while drawEnabled is true and the view is not locked, and closes the outline at the first
 * touched point once more than 30 points exist. getcropedimage and getFeatherEffectcropedimage
 * need more than 12 points; they close the outline, turn drawing off and pass the points to
 * createCropBitmap or createFeatherBitmap. Those paint the outline as an alpha mask and composite
 * the bitmap into it with SRC_IN. clearPath resets points, anchor and drawEnabled so a new outline
 * can be drawn.
 */
package com.valvorix.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SomeView extends View implements View.OnTouchListener {
    /**
     * Static, so a single flag applies to every SomeView instance; onTouch and clearPath both
     * return early while it is set.
     */
    public static boolean locked;//if lock, no changes can make
    public Context context;
    public Bitmap bitmap;//orig image
    public Paint pathPaint;//draw path paint
    /**
     * anchorPoint is the first point recorded after a reset; onTouch appends it again to close the
     * outline. lastPoint is overwritten by both onDraw and onTouch.
     */
    public Point lastPoint, anchorPoint = null;//temporary point
    /**
     * Touch positions in view pixels, in touch order; onDraw and both crop methods build their
     * paths from this list.
     */
    public List<Point> points;//each point with touch move
    /**
     * Where onDraw places the bitmap; the crop methods ignore these, so they stay at 0 unless set
     * from outside.
     */
    public int offsetX;
    public int offsetY;
    public int imageWidth;
    public int imageHeight;
    /******
     * zoom loupe circle
     *********/
    public PointF touchPoint;
    public boolean loupeVisible;
    public Matrix shaderMatrix;
    public BitmapShader shader;
    public Paint imagePaint;
    public Paint ringPaint;
    public Paint shadowPaint;
    /**
     * Set on ACTION_UP or ACTION_CANCEL; nothing in this class reads it.
     */
    public boolean released;

    /**
     * While true, touches add points; the crop getters clear it so the outline stays frozen until
     * clearPath.
     */
    public boolean drawEnabled = true;

    public boolean hasAnchor = false;

    public SomeView(Context context, Bitmap originalImage) {
        super(context);
        this.context = context;
        this.bitmap = originalImage;
        setFocusable(true);
        setFocusableInTouchMode(true);

        pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pathPaint.setStyle(Paint.Style.STROKE);
        // Dashed stroke: 6 px drawn, 6 px gap.
        pathPaint.setPathEffect(new DashPathEffect(new float[]{6, 6}, 0));
        pathPaint.setStrokeWidth(4f);
        pathPaint.setColor(Color.WHITE);

        setOnTouchListener(this);

        points = new ArrayList<>();
        hasAnchor = false;
        setFocusable(true);
        setFocusableInTouchMode(true);

    }

    /**
     * Leaves bitmap unset, so it must be assigned through the public field before the view is
     * measured or drawn, because onMeasure and onDraw read its size and pixels.
     */
    public SomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setFocusable(true);
        setFocusableInTouchMode(true);
        pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(2f);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setColor(Color.WHITE);

        setOnTouchListener(this);
        points = new ArrayList<Point>();
        hasAnchor = false;
    }

    /**
     * Feathered version of createCropBitmap: the mask is drawn with a 20 px normal blur, so its
     * edge alpha fades and SRC_IN keeps the bitmap at that reduced alpha, giving a soft border.
     * Returns null if the overlay cannot be allocated.
     */
    public Bitmap createFeatherBitmap() {
        Bitmap bmOverlay = null;
        try {
            // The copy is used only for its ARGB_8888 config, which gives the overlay an alpha
            // channel to act as the mask.
            Bitmap bmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bmp.getConfig());
        } catch (OutOfMemoryError | Exception exception) {

        }
        // bmOverlay stays null when the allocation above threw, because the catch swallows the
        // error, and the method then returns null.
        if (bmOverlay != null && bitmap != null) {
            Canvas canvas = new Canvas(bmOverlay);
            // The overlay has the bitmap's own size, so both offsets work out to 0.
            int deltaX = (canvas.getWidth() - bitmap.getWidth()) / 2;
            int deltaY = (canvas.getHeight() - bitmap.getHeight()) / 2;
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setMaskFilter(new BlurMaskFilter(20, BlurMaskFilter.Blur.NORMAL));
            Path path = new Path();
            for (int i = 0; i < points.size(); i++)
                path.lineTo(points.get(i).x, points.get(i).y);
            canvas.drawPath(path, paint);
            // SRC_IN keeps source pixels only where the destination already has alpha, so only the
            // bitmap inside the painted outline survives and everything else stays transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, deltaX, deltaY, paint);
            return bmOverlay;
        }
        return null;
    }

    /****
     * set lock; while locked, touches draw nothing and the path cannot be cleared
     */

    public void setLocked(boolean flag) {
        locked = flag;
    }

    /**
     * True only when curPoint lies strictly within 6 px of the anchor on both axes and at least 30
     * points exist. For example, with the anchor at (100,100), x and y must each be 95 to 105, so
     * (105,94) fails on y.
     */
    public final boolean isNearPoint(Point anchorPoint, Point curPoint) {
        int mStartX = anchorPoint.x;
        int mStartY = anchorPoint.y;
        if ((mStartX - 6 < curPoint.x && curPoint.x < mStartX + 6)
                && (mStartY - 6 < curPoint.y && curPoint.y < mStartY + 6))
            if (points.size() >= 30)
                return true;
        return false;

    }

    /****
     * create crop image from the path of the touched points
     *
     * @output:image croped with SRC_IN
     */

    public Bitmap createCropBitmap() {

        Bitmap bmOverlay = null;
        try {
            Bitmap bmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bmp.getConfig());
        } catch (OutOfMemoryError | Exception exception) {

        }
        if (bmOverlay != null && bitmap != null) {
            Canvas canvas = new Canvas(bmOverlay);
            int deltaX = (canvas.getWidth() - bitmap.getWidth()) / 2;
            int deltaY = (canvas.getHeight() - bitmap.getHeight()) / 2;
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            Paint paint = new Paint();
            paint.setAntiAlias(true);

            Path path = new Path();
            for (int i = 0; i < points.size(); i++)
                path.lineTo(points.get(i).x, points.get(i).y);

            canvas.drawPath(path, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, deltaX, deltaY, paint);
            return bmOverlay;
        }
        return null;
    }

    /**
     * Copies the first point onto the end to close the outline; points.get(0) throws on an empty
     * list, so callers run it only after checking for more than 12 points.
     */
    public void appendStartPoint() {
        Point point = new Point();
        point.x = points.get(0).x;
        point.y = points.get(0).y;
        points.add(point);
    }

    /****
     * clear all drawed path on view
     *
     * @input none
     * @Output none
     */
    public void clearPath() {
        // While locked the outline and drawEnabled are kept, so a finished crop cannot be
        // discarded.
        if (locked)
            return;
        points.clear();
        hasAnchor = false;
        pathPaint.setColor(Color.WHITE);
        pathPaint.setStyle(Paint.Style.STROKE);
        drawEnabled = true;
        invalidate();
    }

    public Bitmap getFeatherEffectcropedimage() {
        // One-shot: clearing drawEnabled makes later calls return null until clearPath runs.
        if (drawEnabled && points.size() > 12) {
            appendStartPoint();
            drawEnabled = false;
            return createFeatherBitmap();
        }
        return null;
    }

    public Bitmap getcropedimage() {
        //if user enabled to crop image and  points size is >12
        if (drawEnabled && points.size() > 12) {
            appendStartPoint();
            drawEnabled = false;
            return createCropBitmap();
        }
        return null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(bitmap, offsetX, offsetY, null);
        Path path = new Path();
        boolean first = true;
        // Steps by two: index 0 starts the path, each later even index with a successor becomes a
        // quadratic curve with that point as control and the next as end, and a final unpaired
        // even index becomes a straight line. With 5 points: moveTo p0, quadTo p2→p3, lineTo p4,
        // so p1 is skipped.
        for (int i = 0; i < points.size(); i += 2) {
            Point point = points.get(i);
            if (first) {
                first = false;
                path.moveTo(point.x, point.y);
            } else if (i < points.size() - 1) {
                Point next = points.get(i + 1);
                path.quadTo(point.x, point.y, next.x, next.y);
            } else {
                lastPoint = points.get(i);
                path.lineTo(point.x, point.y);
            }
        }
        canvas.drawPath(path, pathPaint);
        /****
         *  on touch event draw zoom circle in different position
         */
        if (loupeVisible) {
            // Touch on the right half puts the loupe top-left at (100,100), touch on the left half
            // puts it top-right; a touch exactly at width/2 matches neither branch and no loupe is
            // drawn.
            if (touchPoint.x > canvas.getWidth() / 2) {
                shaderMatrix.reset();
                shaderMatrix.postScale(2.0f, 2.0f, touchPoint.x, touchPoint.y);
                imagePaint.getShader().setLocalMatrix(shaderMatrix);
                RectF src = new RectF(touchPoint.x - 50f, touchPoint.y - 50f, touchPoint.x + 50f, touchPoint.y + 50f);
                RectF dst = new RectF(0, 0, 100, 100);
                // setRectToRect replaces the earlier scale: the 100 px square around the touch
                // maps 1:1 onto dst, moving the touch point to (50,50); postScale(2) then moves it
                // to (100,100), the circle centre, at 2× magnification.
                shaderMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                shaderMatrix.postScale(2f, 2f);
                imagePaint.getShader().setLocalMatrix(shaderMatrix);
                // Layers: white ring of radius 100, black fill, the magnified image, then rings of
                // radius 10 and 3 marking the touch point.
                canvas.drawCircle(100, 100, 100, ringPaint);
                canvas.drawCircle(100, 100, 99, shadowPaint);
                canvas.drawCircle(100, 100, 99, imagePaint);
                canvas.drawCircle(100, 100, 10, ringPaint);
                canvas.drawCircle(100, 100, 3, ringPaint);

            } else if (touchPoint.x < canvas.getWidth() / 2) {
                shaderMatrix.reset();
                shaderMatrix.postScale(2.0f, 2.0f, touchPoint.x, touchPoint.y);
                imagePaint.getShader().setLocalMatrix(shaderMatrix);
                RectF src = new RectF(touchPoint.x - 50f, touchPoint.y - 50f, touchPoint.x + 50f, touchPoint.y + 50f);
                RectF dst = new RectF(0, 0, canvas.getWidth() - 100, 100);
                // With dst 100 px tall and at least 100 px wide, CENTER keeps scale 1 and centres
                // the touch at ((W-100)/2, 50); doubling that gives (W-100, 100), the centre of
                // this circle.
                shaderMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                shaderMatrix.postScale(2f, 2f);
                imagePaint.getShader().setLocalMatrix(shaderMatrix);

                canvas.drawCircle(canvas.getWidth() - 100, 100, 100, ringPaint);
                canvas.drawCircle(canvas.getWidth() - 100, 100, 99, shadowPaint);
                canvas.drawCircle(canvas.getWidth() - 100, 100, 99, imagePaint);
                canvas.drawCircle(canvas.getWidth() - 100, 100, 10, ringPaint);
                canvas.drawCircle(canvas.getWidth() - 100, 100, 3, ringPaint);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the parent's measure specs and sizes the view exactly to the bitmap.
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        setMeasuredDimension(imageWidth, imageHeight);
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent event) {
        // Consuming the event while locked means no points, anchor or loupe state change.
        if (locked) return true;

        Point point = new Point();
        point.x = (int) event.getX();
        point.y = (int) event.getY();
        if (drawEnabled) {
            //close the path at the anchor point once the touch comes back near it
            if (hasAnchor && isNearPoint(anchorPoint, point)) {
                if (points.size() > 30)
                    points.add(anchorPoint);
            } else {
                points.add(point);
            }

            // The first recorded point becomes the anchor; only clearPath resets hasAnchor.
            if (!hasAnchor) {
                hasAnchor = true;
                anchorPoint = point;
            }
        }

        invalidate();

        // On release, the outline is closed again if the finger lifted within 6 px of the anchor.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            lastPoint = point;
            if (drawEnabled && points.size() > 30 && isNearPoint(anchorPoint, lastPoint))
                points.add(anchorPoint);
        }

        touchPoint = new PointF();
        touchPoint.x = event.getX();
        touchPoint.y = event.getY();
        shaderMatrix = new Matrix();
        // intializing bitmap shader
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // intializing paint imagePaint
        imagePaint = new Paint();
        imagePaint.setShader(shader);
        // initialiizing ring paint and shadow paint
        ringPaint = new Paint();
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2);
        ringPaint.setColor(Color.WHITE);
        shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setStrokeWidth(2);
        shadowPaint.setColor(Color.BLACK);
        // ACTION_DOWN falls through to ACTION_MOVE, and ACTION_CANCEL to ACTION_UP. Other actions
        // return before the second invalidate, leaving loupeVisible unchanged.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // We allow to draw the circle.
                loupeVisible = true;
            }
            case MotionEvent.ACTION_MOVE: {
                loupeVisible = true;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // If we released the finger, we do not draw the circle anymore.
                released = true;
                loupeVisible = false;
                break;

            }
            default:
                return true;
        }
        invalidate();
        return true;
    }


}
