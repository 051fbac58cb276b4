/*
 * Tests ManualEraserActivity on a 320 x 240 PNG made with PhotoCutTest.photo: a transparent
 * ground, a red subject over x 100–219 and y 80–159, and a painted blue band over x 80–99 and y
 * 60–179. The @Before method writes this file and opens the activity with its path as intent data,
 * running AsyncTasks inline. Strokes are given in bitmap coordinates and mapped to view
 * coordinates through the image matrix. Every touch or click helper idles the main looper
 * afterwards, and results are read from composeResult.
 */
package com.valvorix.photoeditor;

import static com.valvorix.photoeditor.PhotoCutTest.red;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

/** The eraser on a hand cut: a red subject on blue inside the outline, transparent outside. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManualEraserTest {

    ManualEraserActivity activity;

    @Before
    public void openTheCutAsPhotocutactivityHandsItOn() throws Exception {
        // AsyncTasks run on the calling thread, so their saves finish before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File cut = PhotoCutTest.photo("CropedImage.png", 320, 240, Color.TRANSPARENT, 100, 80, 120, 80);
        // decodeFile gives an immutable bitmap, so it is copied into a mutable one before setPixel
        // is used.
        Bitmap ring = BitmapFactory.decodeFile(cut.getPath()).copy(Bitmap.Config.ARGB_8888, true);
        for (int x = 80; x < 100; x++) {
            for (int y = 60; y < 180; y++) {
                ring.setPixel(x, y, Color.BLUE);
            }
        }
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(cut)) {
            ring.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManualEraserActivity.class)
                .setData(Uri.parse(cut.getPath())).putExtra("imagePathFull", "/photo.jpg");
        activity = Robolectric.buildActivity(ManualEraserActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A one-finger stroke along row y of the cut from x1 to x2, the finger held cursorOffset below. */
    void stroke(int y, int x1, int x2) {
        // Maps both ends from bitmap to view coordinates; each touch is then sent cursorOffset
        // lower, so the point below the finger lands on row y.
        float[] from = {x1, y, x2, y};
        activity.frontImageView.getImageMatrix().mapPoints(from);
        float below = activity.cursorOffset;
        send(activity.frontImageView, MotionEvent.ACTION_DOWN, from[0], from[1] + below);
        // The midpoint move gives the stroke a segment between its two ends.
        send(activity.frontImageView, MotionEvent.ACTION_MOVE, (from[0] + from[2]) / 2, from[1] + below);
        send(activity.frontImageView, MotionEvent.ACTION_MOVE, from[2], from[3] + below);
        send(activity.frontImageView, MotionEvent.ACTION_UP, from[2], from[3] + below);
    }

    static void send(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eraseRepairUndoMagicZoomBarsAndResetWorkOnTheCut() {
        stroke(120, 110, 210);
        // A stroke along row 120 clears (150, 120) to fully transparent zero while row 90 stays
        // red, so the brush spans less than 30 px upwards.
        assertEquals(0, activity.composeResult().getPixel(150, 120));
        assertTrue(red(activity.composeResult().getPixel(150, 90)));

        // Repair brings back the cut's own pixels where it is brushed, and no more.
        click(R.id.repair);
        // Repair over x 110–150 brings back red at 130, while 190 keeps the erase.
        stroke(120, 110, 150);
        assertTrue(red(activity.composeResult().getPixel(130, 120)));
        assertEquals(0, activity.composeResult().getPixel(190, 120));

        click(R.id.undoimage);
        // Undo removes the repair, and 130 is cleared again.
        assertEquals(0, activity.composeResult().getPixel(130, 120));

        // Magic clears the touched colour's connected area: the blue ring, not the subject.
        click(R.id.magic);
        // (85, 100) lies in the blue band, whose connected area is cleared while the red subject
        // stays.
        send(activity.magicTool, MotionEvent.ACTION_DOWN, 85, 100);
        send(activity.magicTool, MotionEvent.ACTION_UP, 85, 100);
        assertEquals(0, activity.composeResult().getPixel(85, 100));
        assertTrue(red(activity.composeResult().getPixel(150, 90)));

        // Zoom: two fingers spreading apart scale the picture.
        click(R.id.zoom);
        // The pointer gap grows from 20 to 100, five times wider, and the check asks only for a
        // scale above 1.5.
        pinch(150, 170);
        pinch(110, 210);
        float[] values = new float[9];
        activity.frontImageView.getImageMatrix().getValues(values);
        assertTrue(values[Matrix.MSCALE_X] > 1.5f);

        click(R.id.erase);
        click(R.id.adjust);
        assertEquals(View.VISIBLE, activity.seekBarsLayout.getVisibility());
        activity.brushSizeSeek.setProgress(20);
        // A progress of 20 gives a 25 px stroke.
        assertEquals(25f, activity.drawPaint.getStrokeWidth(), 0f);

        click(R.id.reset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLUE, activity.composeResult().getPixel(85, 100));
        assertTrue(red(activity.composeResult().getPixel(150, 120)));
        assertEquals(0, activity.undoIndex);
    }

    void pinch(float left, float right) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Pointer 0 keeps the default id 0, and the second pointer needs an id of its own.
        ids[1].id = 1;
        at[0].x = left;
        at[1].x = right;
        at[0].y = at[1].y = 200;
        activity.frontImageView.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void undoKeepsTheLastSixSteps() {
        // A small brush, so that strokes 16 px apart do not overlap.
        activity.brushSizeSeek.setProgress(5);
        for (int i = 0; i < 7; i++) {
            // Full-width strokes on rows 64, 80, 96 and so on up to 160.
            stroke(64 + 16 * i, 0, 300);
        }
        // Seven strokes, but only six steps are kept.
        assertEquals(6, activity.undoStack.size());
        for (int i = 0; i < 5; i++) {
            click(R.id.undoimage);
        }
        // Five steps back from seven strokes leave the first two.
        assertEquals(0, activity.composeResult().getPixel(90, 80));
        assertEquals(Color.BLUE, activity.composeResult().getPixel(90, 96));
        // The cut itself has fallen out of the six kept steps.
        click(R.id.undoimage);
        assertEquals("Can't undo more.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.composeResult().getPixel(90, 80));
    }

    @Test
    public void doneSavesThePngAndOpensTheCropScreenWithIt() throws Exception {
        stroke(120, 110, 210);
        click(R.id.done);
        // Moves the clock two seconds, so delayed work before the next screen starts can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), next.getComponent().getClassName());
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(next.getData().getPath())) {
            in.read(head);
        }
        // The first four bytes of the saved file are the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
        Bitmap saved = BitmapFactory.decodeFile(next.getData().getPath());
        assertEquals(0, saved.getPixel(150, 120));
        assertTrue(red(saved.getPixel(150, 90)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doneWithTheInterstitialOffStillOpensTheCropScreen() {
        // With this flag at "0", the click starts the crop screen with no looper time passing.
        activity.defaultPrefs.edit().putString("inter_manual_eraser_done", "0").commit();
        click(R.id.done);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
