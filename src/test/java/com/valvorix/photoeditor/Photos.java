package com.valvorix.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Photos made for the tests, the pick as a new user makes it from the home screen, and touches. */
final class Photos {
    static final int WIDTH = 200, HEIGHT = 150;

    /** A red subject (60..140 x 40..110) on a white background, or the white background alone. */
    static Bitmap photo(boolean subject) {
        Bitmap photo = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        if (subject) {
            fill(photo, 60, 40, 140, 110, Color.RED);
        }
        return photo;
    }

    static void fill(Bitmap bitmap, int left, int top, int right, int bottom, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        new Canvas(bitmap).drawRect(left, top, right, bottom, paint);
    }

    static File write(String name, Bitmap bitmap) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home screen's start (terms accepted, photo access granted) opens the pick screen. */
    static SecondActivity secondFromHome() throws Exception {
        Activity home = AppLauncher.launch();
        View terms = AppLauncher.windows(home).get(AppLauncher.windows(home).size() - 1);
        terms.findViewById(R.id.startbutton).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        home.findViewById(R.id.start).performClick();
        idle();
        Intent next = nextScreen(home);
        assertEquals(SecondActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SecondActivity.class, next).setup().get();
    }

    /** Presses Auto or Manual, answers the system chooser with file and waits out the copy. */
    static void choose(SecondActivity second, int button, File file, PausedExecutorService background) {
        second.findViewById(button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(second).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        assertEquals(3111, chooser.requestCode);
        shadowOf(second).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        background.runAll();
        idle();
    }

    /** The next of the app's screens started, passing over the system's (chooser, permissions). */
    static Intent nextScreen(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** The editor that the pick screen opens after its loading pause. */
    static Intent editorAfterPause(SecondActivity second) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return nextScreen(second);
    }

    static EraserActivity eraser(Intent intent, PausedExecutorService background) {
        EraserActivity eraser = Robolectric.buildActivity(EraserActivity.class, intent).setup().get();
        background.runAll();
        idle();
        return eraser;
    }

    /** Where a finger goes on view so that the eraser's cursor, offset above it, lands on the pixel. */
    static float[] finger(EraserActivity eraser, float x, float y) {
        float[] point = {x, y};
        Matrix matrix = eraser.frontImage.getImageMatrix();
        matrix.mapPoints(point);
        point[1] += eraser.cursorOffset;
        return point;
    }

    /** One finger down at the first point, moved through the others and lifted. */
    static void drag(View view, float[]... points) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0));
        for (float[] p : points) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, p[0], p[1], 0));
        }
        float[] last = points[points.length - 1];
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, last[0], last[1], 0));
    }

    /** A brush drag across the picture's pixels from (x0, y) to (x1, y). */
    static void stroke(EraserActivity eraser, float x0, float x1, float y, PausedExecutorService background) {
        float[][] points = new float[11][];
        for (int i = 0; i <= 10; i++) {
            points[i] = finger(eraser, x0 + (x1 - x0) * i / 10, y);
        }
        drag(eraser.frontImage, points);
        background.runAll();
        idle();
    }

    private Photos() {
    }
}
