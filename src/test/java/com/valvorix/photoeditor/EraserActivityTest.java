/*
 * Robolectric tests that take EraserActivity from a picked PNG through the auto-cut preview and
 * the eraser screen and its tools, checking real pixel colours in the shown and edited bitmaps.
 * Each test reaches the eraser in one of two ways: through the home screen flow (pickFromHome), or
 * by an intent that carries the file path (open). It then usually presses the auto and done
 * controls, waiting one second after each press. AsyncTask work goes to a paused executor
 * installed before every test, so its results exist only after background.runAll or a Photos
 * helper that is handed the executor. Native graphics mode makes getPixel return the colours
 * actually drawn.
 */
package com.valvorix.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraserActivityTest {
    /**
     * Holds every AsyncTask submission until the test drains it; the same instance is passed to
     * the Photos helpers, so strokes, fills and saves finish only when the test allows.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() {
        // Installed before each test so no AsyncTask runs on its own, which keeps every pixel
        // check in step with the work the test has drained.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /**
     * Reaches the eraser through the home screen: writes the PNG, chooses it for slot auto1 of
     * SecondActivity, lets the editor pause, then opens the eraser from it.
     */
    private EraserActivity pickFromHome(Bitmap photo) throws Exception {
        SecondActivity second = Photos.secondFromHome();
        Photos.choose(second, R.id.auto1, Photos.write("picked.png", photo), background);
        return Photos.eraser(Photos.editorAfterPause(second), background);
    }

    /**
     * Skips the home flow by starting EraserActivity directly with the PNG's path under
     * "ImagePath"; the component is set by package and class name because the intent has no
     * context.
     */
    private EraserActivity open(Bitmap photo) throws Exception {
        Intent intent = new Intent().putExtra("ImagePath", Photos.write("picked.png", photo).getPath());
        return Photos.eraser(intent.setClassName("com.valvorix.photoeditor", EraserActivity.class.getName()), background);
    }

    /** Presses a control, then waits out the 1 s before the eraser screen shows. */
    private void press(EraserActivity eraser, int id) {
        eraser.findViewById(id).performClick();
        // Advances the paused main looper's clock by a second, so posts delayed by up to that long
        // run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Expects a BitmapDrawable; any other drawable in the view would throw ClassCastException
     * here.
     */
    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void theAutoPreviewShowsTheCutSubjectBesideTheOriginalAndDoneOpensTheEraser() throws Exception {
        EraserActivity eraser = pickFromHome(Photos.photo(true));

        // The cut keeps the red subject at (100,75) and clears the corner (10,10), while the
        // original view still shows white there.
        Bitmap cut = shown(eraser.autoImageView);
        assertEquals(Color.RED, cut.getPixel(100, 75));
        assertEquals(0, Color.alpha(cut.getPixel(10, 10)));
        assertEquals(Color.WHITE, shown(eraser.originalImageView).getPixel(10, 10));

        press(eraser, R.id.auto_new);
        press(eraser, R.id.done_new);
        assertEquals(View.VISIBLE, eraser.eraserLayout.getVisibility());
        assertEquals(View.INVISIBLE, eraser.autoManualLayout.getVisibility());
        // The eraser's front image starts from the cut, so the corner is still transparent.
        assertEquals(0, Color.alpha(shown(eraser.frontImage).getPixel(10, 10)));
    }

    @Test
    public void anEmptyCutIsNotEditedButTheOriginalCheckboxEditsTheWholePhoto() throws Exception {
        EraserActivity eraser = open(Photos.photo(false));

        press(eraser, R.id.auto_new);
        press(eraser, R.id.done_new);
        // The expected toast shows that the photo without a subject yields an empty cut, so done
        // leaves the eraser hidden.
        assertEquals("Face not detected please select other image", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, eraser.eraserLayout.getVisibility());

        // The original checkbox bypasses the cut and edits the whole photo, so the white corner
        // appears on the front image.
        press(eraser, R.id.original_checkbox);
        assertEquals(View.VISIBLE, eraser.eraserLayout.getVisibility());
        assertEquals(Color.WHITE, shown(eraser.frontImage).getPixel(10, 10));
    }

    @Test
    public void eraseMakesPixelsTransparentAndRepairBringsThemBackFromTheOriginal() throws Exception {
        EraserActivity eraser = pickFromHome(Photos.photo(true));
        press(eraser, R.id.auto_new);
        press(eraser, R.id.done_new);

        // A horizontal stroke from x 80 to 120 along y 75 clears (100,75) but leaves (100,50), 25
        // px above, red.
        Photos.stroke(eraser, 80, 120, 75, background);
        assertEquals(0, Color.alpha(eraser.editedBitmap.getPixel(100, 75)));
        assertEquals(Color.RED, eraser.editedBitmap.getPixel(100, 50));

        // In repair mode strokes paint pixels back from the original into the back image: red
        // where the subject was, and white at (25,20), which lay outside the cut.
        eraser.findViewById(R.id.repair).performClick();
        Photos.stroke(eraser, 80, 120, 75, background);
        assertEquals(Color.RED, shown(eraser.backImage).getPixel(100, 75));
        Photos.stroke(eraser, 10, 40, 20, background);
        assertEquals(Color.WHITE, shown(eraser.backImage).getPixel(25, 20));

        // Switching back to erase carries the repaired pixels into editedBitmap; (25,100) was
        // never stroked, so it stays transparent.
        eraser.findViewById(R.id.erase).performClick();
        assertEquals(Color.RED, eraser.editedBitmap.getPixel(100, 75));
        assertEquals(Color.WHITE, eraser.editedBitmap.getPixel(25, 20));
        assertEquals(0, Color.alpha(eraser.editedBitmap.getPixel(25, 100)));
    }

    @Test
    public void doneSavesThePngInTheCacheAndOpensCropWithItsUri() throws Exception {
        EraserActivity eraser = pickFromHome(Photos.photo(true));
        press(eraser, R.id.auto_new);
        press(eraser, R.id.done_new);
        Photos.stroke(eraser, 80, 120, 75, background);

        eraser.findViewById(R.id.done).performClick();
        // Drains the background save, then idles; the two-second wait lets any delayed start of
        // the next screen run before it is checked.
        background.runAll();
        Photos.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent crop = Photos.nextScreen(eraser);
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop intent's data must point at this file in the cache directory.
        File saved = new File(eraser.getCacheDir(), "CutPaste/CutPics/finalimage2.png");
        assertEquals(saved.getPath(), crop.getData().getPath());
        Bitmap png = BitmapFactory.decodeFile(saved.getPath());
        // The saved PNG keeps alpha: the untouched subject is red, the erased stroke and the
        // cut-away corner are transparent.
        assertEquals(Color.RED, png.getPixel(100, 50));
        assertEquals(0, Color.alpha(png.getPixel(100, 75)));
        assertEquals(0, Color.alpha(png.getPixel(10, 10)));
        assertTrue(eraser.isFinishing());
    }

    @Test
    public void doneWithTheInterstitialOffStillOpensCrop() throws Exception {
        EraserActivity eraser = open(Photos.photo(true));
        press(eraser, R.id.auto_new);
        press(eraser, R.id.done_new);
        // Sets the interstitial pref for eraser done to "0"; the crop screen must still open, even
        // without the two-second wait used above.
        eraser.defaultPrefs.edit().putString("inter_auto_manual_eraser_done", "0").commit();

        eraser.findViewById(R.id.done).performClick();
        background.runAll();
        Photos.idle();
        assertEquals(CropActivity.class.getName(), Photos.nextScreen(eraser).getComponent().getClassName());
        assertTrue(eraser.isFinishing());
    }

    @Test
    public void magicClearsTheTappedColourWithinTheThresholdAndAgainAfterUndo() throws Exception {
        Bitmap photo = Photos.photo(true);
        // Left band near white (15 below white per channel), right band grey (45 below), with the
        // red subject between them.
        Photos.fill(photo, 0, 0, 30, 150, 0xFFF0F0F0);
        Photos.fill(photo, 170, 0, 200, 150, 0xFFD2D2D2);
        EraserActivity eraser = open(photo);
        press(eraser, R.id.original_checkbox);
        eraser.findViewById(R.id.magic).performClick();

        // Tapping (100,20) samples white: the near-white band clears with it, but the grey band
        // survives until the threshold bar is moved to 45 and the fill is repeated.
        Photos.drag(eraser.magicTool, new float[]{100, 20});
        background.runAll();
        Photos.idle();
        Bitmap filled = eraser.magicTool.getimage();
        assertEquals(0, Color.alpha(filled.getPixel(100, 20)));
        assertEquals(0, Color.alpha(filled.getPixel(10, 75)));
        assertEquals(0xFFD2D2D2, filled.getPixel(185, 75));
        assertEquals(Color.RED, filled.getPixel(100, 75));

        // Undo restores the picture from before the fill, so the tapped pixel is white again.
        eraser.findViewById(R.id.undoimage).performClick();
        assertEquals(Color.WHITE, eraser.magicTool.getimage().getPixel(100, 20));
        eraser.thresholdSeek.setProgress(45);
        Photos.drag(eraser.magicTool, new float[]{100, 20});
        background.runAll();
        Photos.idle();
        filled = eraser.magicTool.getimage();
        assertEquals(0, Color.alpha(filled.getPixel(185, 75)));
        assertEquals(Color.RED, filled.getPixel(100, 75));
    }

    @Test
    public void undoStepsBackAtMostSixTimes() throws Exception {
        EraserActivity eraser = open(Photos.photo(true));
        press(eraser, R.id.auto_new);
        press(eraser, R.id.done_new);
        // Seven strokes at y 45, 55, ... 105 each record an undo snapshot, but the stack keeps
        // only six.
        for (int i = 0; i < 7; i++) {
            Photos.stroke(eraser, 70, 130, 45 + 10 * i, background);
        }
        assertEquals(6, eraser.undoStack.size());

        for (int i = 0; i < 5; i++) {
            eraser.findViewById(R.id.undoimage).performClick();
        }
        // After five undos the y 55 row is still erased and y 75 red again; a sixth is refused
        // with a toast and leaves the picture as it was.
        assertEquals(0, Color.alpha(eraser.editedBitmap.getPixel(100, 55)));
        assertEquals(Color.RED, eraser.editedBitmap.getPixel(100, 75));
        eraser.findViewById(R.id.undoimage).performClick();
        assertEquals("Can't undo more.", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.RED, eraser.editedBitmap.getPixel(100, 75));
    }

    @Test
    public void repairOnTheWholePhotoRecordsTheRepairedPixelsForUndo() throws Exception {
        EraserActivity eraser = open(Photos.photo(true));
        press(eraser, R.id.original_checkbox);
        Photos.stroke(eraser, 10, 40, 20, background);
        eraser.findViewById(R.id.repair).performClick();

        Photos.stroke(eraser, 10, 40, 20, background);
        // In whole-photo mode a repair stroke pushes a snapshot holding the repaired white pixel
        // at (25,20).
        assertEquals(Color.WHITE, eraser.undoStack.peek().getPixel(25, 20));
    }

    @Test
    public void undoAfterARepairStrokeBringsBackThePictureBeforeIt() throws Exception {
        EraserActivity eraser = open(Photos.photo(true));
        press(eraser, R.id.auto_new);
        press(eraser, R.id.done_new);
        Photos.stroke(eraser, 80, 120, 75, background);
        eraser.findViewById(R.id.repair).performClick();
        Photos.stroke(eraser, 80, 90, 75, background);
        Photos.stroke(eraser, 110, 120, 75, background);

        // Undo drops only the last repair stroke (x 110 to 120): (85,75) stays repaired, (115,75)
        // returns to erased, and the corner stays cut away.
        eraser.findViewById(R.id.undoimage).performClick();
        Bitmap front = shown(eraser.frontImage);
        assertEquals(Color.RED, front.getPixel(85, 75));
        assertEquals(0, Color.alpha(front.getPixel(115, 75)));
        assertEquals(0, Color.alpha(front.getPixel(10, 10)));
    }

    @Test
    public void repairOnAPhotoOverTwiceTheScreenBringsBackItsOwnPixels() throws Exception {
        // A 720 x 960 photo with a red block over its middle; the test expects repair to take red
        // from the photo's own pixels at (180,240) of the back image.
        Bitmap photo = Bitmap.createBitmap(720, 960, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Photos.fill(photo, 240, 320, 480, 640, Color.RED);
        EraserActivity eraser = open(photo);
        press(eraser, R.id.auto_new);
        press(eraser, R.id.done_new);
        Photos.stroke(eraser, 150, 210, 240, background);
        eraser.findViewById(R.id.repair).performClick();

        Photos.stroke(eraser, 150, 210, 240, background);
        assertEquals(Color.RED, shown(eraser.backImage).getPixel(180, 240));
    }

    /** Two fingers moving apart from (x, y), each 20 px out to 60 px, then lifted. */
    private static void pinch(View view, float x, float y) {
        // Pointer 0 keeps the default id; pointer 1 gets id 1 so the two fingers are told apart.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        // ACTION_POINTER_INDEX_SHIFT puts index 1 into the action, so the second finger is the one
        // that goes down and up.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        // Each finger sits this far from x, so the gap grows from 40 px to 120 px: a threefold
        // spread.
        float[] spreads = {20, 20, 60, 60};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = x - spreads[i];
            at[1].x = x + spreads[i];
            at[0].y = at[1].y = y;
            // The first event carries one pointer, the rest two; both times are 0 and the
            // precisions are 1.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], i == 0 ? 1 : 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Lifts the remaining finger at its last position, x + 60, ending the gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 60, y, 0));
    }

    @Test
    public void zoomPansAndPinchesTheLayersTogetherAndStrokesThenLandWhereTheCursorIs() throws Exception {
        EraserActivity eraser = open(Photos.photo(true));
        press(eraser, R.id.auto_new);
        press(eraser, R.id.done_new);
        eraser.findViewById(R.id.repair).performClick();
        // Copied so the reference stays the fitted matrix even if the view's matrix object is
        // changed in place.
        Matrix fitted = new Matrix(eraser.frontImage.getImageMatrix());

        eraser.findViewById(R.id.zoom).performClick();
        pinch(eraser.frontImage, 160, 211);
        Photos.drag(eraser.frontImage, new float[]{100, 100}, new float[]{160, 140});
        Matrix zoomed = eraser.frontImage.getImageMatrix();
        assertEquals(zoomed, eraser.backImage.getImageMatrix());
        assertEquals(zoomed, eraser.transImage.getImageMatrix());
        // Maps x 0 and 100 through both matrices: the distance must triple, matching the 40 to 120
        // px pinch about x 160, and the origin must sit 60 px further right, matching the drag
        // from x 100 to 160.
        float[] from = {0, 0, 100, 0}, to = {0, 0, 100, 0};
        fitted.mapPoints(from);
        zoomed.mapPoints(to);
        assertEquals(3 * (from[2] - from[0]), to[2] - to[0], 0.5f);
        assertEquals(60, to[0] - 160 - 3 * (from[0] - 160), 0.5f);

        eraser.findViewById(R.id.repair).performClick();
        // This stroke is given in screen positions; after zooming, the test expects it to repair
        // (90,70) of the back image and leave (120,90) transparent.
        Photos.stroke(eraser, 85, 95, 70, background);
        Bitmap back = shown(eraser.backImage);
        assertEquals(Color.RED, back.getPixel(90, 70));
        assertEquals(0, Color.alpha(back.getPixel(120, 90)));
    }

    @Test
    public void theBarsSetBrushOffsetAndThresholdAndResetAsksThenRestarts() throws Exception {
        EraserActivity eraser = open(Photos.photo(true));
        press(eraser, R.id.auto_new);
        press(eraser, R.id.done_new);
        eraser.findViewById(R.id.adjust).performClick();
        assertEquals(View.VISIBLE, eraser.seekBarsLayout.getVisibility());

        eraser.brushSeek.setProgress(45);
        eraser.cursorSeek.setProgress(0);
        eraser.thresholdSeek.setProgress(30);
        // Brush progress 45 gives width 50 and threshold progress 30 gives 35, so for these values
        // both sit 5 above the progress.
        assertEquals(50f, eraser.strokePaint.getStrokeWidth(), 0f);
        assertEquals(35, eraser.thresholdValue);
        Photos.stroke(eraser, 80, 120, 75, background);
        // With cursor offset 0 the 50 px brush centred on y 75 reaches about y 100: (100,88)
        // clears while (100,100) stays red.
        assertEquals(0, Color.alpha(eraser.editedBitmap.getPixel(100, 88)));
        assertEquals(Color.RED, eraser.editedBitmap.getPixel(100, 100));

        eraser.findViewById(R.id.reset).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppLauncher.texts(dialog.getWindow().getDecorView()).contains("Do you really want to reset?"));
        // Confirming the reset dialog restores the cut picture and leaves a single undo snapshot.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Photos.idle();
        assertEquals(Color.RED, eraser.editedBitmap.getPixel(100, 75));
        assertEquals(Color.RED, shown(eraser.frontImage).getPixel(100, 75));
        assertEquals(1, eraser.undoStack.size());
    }
}
