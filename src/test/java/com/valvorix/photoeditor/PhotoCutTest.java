/*
 * Tests photocutactivity and its SomeView on synthetic photos. photo() draws a red rectangle on a
 * chosen ground and saves it as PNG or JPEG according to the file name. open() launches the
 * activity with the "ImagePath" extra and idles the looper. outline() drags a closed rectangle
 * with 41 touch events. The tests cover EXIF rotation and scaling, failed loads, cutting and
 * handing the cut to ManualEraserActivity, too short an outline, the back-press ad flag, and
 * SomeView's point rules exercised directly. ManualEraserTest also uses photo and red.
 */
package com.valvorix.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Cut by hand: photocutactivity loads the photo into SomeView, an outline drawn on it is cut out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCutTest {

    @Before
    public void runTasksInPlace() {
        // AsyncTasks run in place, so cuts and saves are done before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A w x h photo: blue ground, a red subject in (sx, sy, sx + sw, sy + sh), background of the cut. */
    static File photo(String name, int w, int h, int ground, int sx, int sy, int sw, int sh) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(ground);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(sx, sy, sx + sw, sy + sh, paint);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy even at quality 100, which is why colour checks use ranges.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /**
     * Thresholds leave room for JPEG loss and scaling blur; any transparent pixel fails the alpha
     * test.
     */
    static boolean red(int color) {
        return Color.alpha(color) == 255 && Color.red(color) > 200 && Color.blue(color) < 60;
    }

    static photocutactivity open(File photo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), photocutactivity.class)
                .putExtra("ImagePath", photo.getPath());
        // setup() runs the activity through create, start and resume before the looper is idled.
        photocutactivity activity = Robolectric.buildActivity(photocutactivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Draws the rectangle (l, t, r, b) from its top-left corner with 10 points a side, ending back at the start. */
    static void outline(SomeView view, int l, int t, int r, int b) {
        touch(view, MotionEvent.ACTION_DOWN, l, t);
        for (int i = 1; i <= 40; i++) {
            // side 0–3 picks the top, right, bottom or left edge, and step runs 1–10 along it: i =
            // 15 gives side 1, step 5, the point (r, t + (b - t) / 2), and i = 40 ends at (l, t).
            int side = (i - 1) / 10, step = i - side * 10;
            float x = side == 0 ? l + (r - l) * step / 10f : side == 1 ? r : side == 2 ? r - (r - l) * step / 10f : l;
            float y = side == 0 ? t : side == 1 ? t + (b - t) * step / 10f : side == 2 ? b : b - (b - t) * step / 10f;
            touch(view, MotionEvent.ACTION_MOVE, x, y);
        }
        // Lifting just off the start is within the closing distance, as the closing test shows.
        touch(view, MotionEvent.ACTION_UP, l + 2, t + 2);
    }

    @Test
    public void loadAppliesTheExifRotationAndScalesThePhotoToTheScreen() throws Exception {
        // 400 x 300 with the subject on the left; turned a quarter clockwise it stands at the top.
        File file = photo("turned.jpg", 400, 300, Color.BLUE, 20, 100, 100, 100);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // After a quarter turn clockwise, the 400 x 300 photo is 300 x 400, and it is shown at 240
        // x 320, a scale of 0.8.
        photocutactivity activity = open(file);

        Bitmap shown = activity.cropView.bitmap;
        // The view holds the very bitmap object kept in sourceBitmap.
        assertSame(activity.sourceBitmap, shown);
        assertSame(activity.cropView, activity.contentLayout.getChildAt(0));
        assertEquals(240, shown.getWidth());
        assertEquals(320, shown.getHeight());
        // The subject at x 20–119, y 100–199 turns to x 100–199, y 20–119, which scales to about x
        // 80–160, y 16–96, so (120, 50) is red and (120, 250) is not.
        assertTrue(red(shown.getPixel(120, 50)));
        assertTrue(!red(shown.getPixel(120, 250)));
    }

    @Test
    public void aMissingOrBrokenPhotoShowsItsToastAndCloses() throws Exception {
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a picture".getBytes());
        }
        // A missing file, then bytes that are not an image; both give the same toast, a finishing
        // activity and no crop view.
        for (File file : new File[]{new File(broken.getParent(), "missing.jpg"), broken}) {
            ShadowToast.reset();
            photocutactivity activity = open(file);
            assertTrue(ShadowToast.showedToast("Image format not supported"));
            assertTrue(activity.isFinishing());
            assertNull(activity.cropView);
        }
    }

    @Test
    public void aClosedOutlineIsCutOutAndOpensTheEraserWithTheCut() throws Exception {
        File file = photo("photo.png", 320, 240, Color.BLUE, 100, 80, 120, 80);
        photocutactivity activity = open(file);
        // The outline from (80, 60) to (240, 180) encloses the subject and a margin of blue
        // ground.
        outline(activity.cropView, 80, 60, 240, 180);

        activity.findViewById(R.id.crop_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ManualEraserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(file.getPath(), next.getStringExtra("imagePathFull"));
        // The cut keeps the photo's 320 x 240 frame, so photo coordinates can be checked in it.
        Bitmap cut = BitmapFactory.decodeFile(next.getData().getPath());
        assertTrue(red(cut.getPixel(150, 120)));
        assertEquals(Color.BLUE, cut.getPixel(90, 70));
        assertEquals(0, Color.alpha(cut.getPixel(20, 20)));
        assertEquals(0, Color.alpha(cut.getPixel(300, 200)));
        // (160, 190) lies just below the outline's bottom edge at 180, so it is cleared.
        assertEquals(0, Color.alpha(cut.getPixel(160, 190)));
        assertTrue(activity.cropView.points.isEmpty());
    }

    @Test
    public void withoutAnOutlineOkSavesTheWholePhotoCutAsksForOneAndResetClears() throws Exception {
        photocutactivity activity = open(photo("plain.png", 320, 240, Color.BLUE, 100, 80, 120, 80));
        SomeView view = activity.cropView;
        // The cut button is found by its "2" tag in the root view.
        View cut = activity.findViewById(R.id.crop_ok).getRootView().findViewWithTag("2");

        // Twelve points are not yet an outline.
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        for (int i = 1; i < 12; i++) {
            touch(view, MotionEvent.ACTION_MOVE, 10 + 10 * i, 10 + 5 * i);
        }
        // The down event and eleven moves make twelve points.
        assertEquals(12, view.points.size());
        cut.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Too short an outline shows the toast, starts nothing and clears the points.
        assertEquals("Please select a specific area to crop.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(view.points.isEmpty());

        // With no outline, OK saves the whole photo, blue ground included.
        activity.findViewById(R.id.crop_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap whole = BitmapFactory.decodeFile(shadowOf(activity).getNextStartedActivity().getData().getPath());
        assertEquals(Color.BLUE, whole.getPixel(20, 20));
        assertTrue(red(whole.getPixel(150, 120)));

        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        // Reset clears even a single point.
        activity.findViewById(R.id.crop_reset).performClick();
        assertTrue(view.points.isEmpty());
    }

    @Test
    public void backClosesTheScreenAfterTryingTheAdOrAtOnceWithTheAdFlagOff() throws Exception {
        File file = photo("photo.png", 320, 240, Color.BLUE, 100, 80, 120, 80);
        photocutactivity activity = open(file);
        activity.onBackPressed();
        // Back does not finish at once; within a second the loading dialog is closed and the
        // activity finishes.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.loadingDialog.isShowing());
        assertTrue(activity.isFinishing());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("inter_image_cut_back", "0").commit();
        activity = open(file);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theOutlineClosesNearItsOwnStartOnlyOnceLongAndACutNeedsThirteenPoints() throws Exception {
        // SomeView is built directly on a blank bitmap, with no activity.
        SomeView view = new SomeView(RuntimeEnvironment.getApplication(),
                Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));

        // Coming back near the start early is an ordinary point.
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, MotionEvent.ACTION_MOVE, 80, 50);
        touch(view, MotionEvent.ACTION_MOVE, 53, 53);
        // (53, 53) is near the start, but after only two points it is stored as a point of its
        // own.
        assertEquals(53, view.points.get(2).x);

        // After a reset, a long outline closes at its own start, not at the old one.
        view.clearPath();
        outline(view, 100, 100, 200, 200);
        Object start = view.points.get(0);
        assertEquals(100, view.points.get(0).x);
        // The long outline ends on the same point object it began with, so it closed.
        assertSame(start, view.points.get(view.points.size() - 1));

        // Twelve points give no cut, the thirteenth does; after a cut, drawing waits for a reset.
        view.clearPath();
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        for (int i = 1; i < 12; i++) {
            touch(view, MotionEvent.ACTION_MOVE, 10 + 10 * i, 10 + 5 * i);
        }
        // Twelve points give no cut, even though the path does not return to its start.
        assertNull(view.getcropedimage());
        touch(view, MotionEvent.ACTION_MOVE, 10, 100);
        assertNotNull(view.getcropedimage());
        int size = view.points.size();
        touch(view, MotionEvent.ACTION_MOVE, 30, 100);
        // Once the cut is made, further moves add no points.
        assertEquals(size, view.points.size());
        assertNull(view.getcropedimage());
    }
}
