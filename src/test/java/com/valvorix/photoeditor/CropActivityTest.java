/*
 * Drives the background-and-paste screen with native graphics, using PNG cuts it writes itself: a
 * white image with a coloured square in the middle, so the centre pixel shows the subject and a
 * corner shows the background. open starts the screen with a file path as its data, tile picks a
 * background from the strip, and touch builds multi-pointer events. Each test then reads the
 * bitmaps the image views hold, the toasts, the started intents and the saved files. AsyncTask
 * work runs inline, so its results are ready as soon as the main looper is idled.
 */
package com.valvorix.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.bramerel.sharekit.Photoshare;
import com.out.multitouch.ClipArt;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {
    /**
     * The two colours png paints; tests tell background from subject by comparing pixels against
     * them.
     */
    static final int BG = Color.WHITE, SUBJECT = Color.RED;
    Application app;
    /**
     * Created before each test; a test writes a cut here, or elsewhere, to decide whether paste
     * finds any parts.
     */
    File parts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Where EraserActivity and ManualEraserActivity save the cut on API 29 and up.
        parts = new File(app.getCacheDir(), "CutPaste/CutPics");
        parts.mkdirs();
        // Runs each AsyncTask's background work at once on the calling thread, so decoding and
        // saving finish inside the click or idle that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A plain background with a coloured square subject in its middle. */
    static File png(File file, int w, int h, int subject) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BG);
        Paint paint = new Paint();
        paint.setColor(subject);
        // The square spans the middle half on both axes: for 100 by 80 it covers x 25 to 75 and y
        // 20 to 60, so the centre (50, 40) is subject and (2, 2) is background.
        canvas.drawRect(w / 4f, h / 4f, w * 3 / 4f, h * 3 / 4f, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Starts the screen as EraserActivity does on API 29 and up: the saved PNG's path as data. */
    CropActivity open(File cut) {
        // The data is a bare file path, not a file URI.
        Intent intent = new Intent(app, CropActivity.class).setData(Uri.parse(cut.getPath()));
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        // Drains what the screen posted while starting, so its views are filled by the time they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Bitmap shown(android.widget.ImageView view) {
        // Throws a ClassCastException if the view holds a drawable that is not a bitmap.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static int pixelAtCentre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Picks a background tile as a tap on the background strip does. */
    static void tile(CropActivity activity, int position) {
        // The background button first brings up the strip, then the item click picks the tile at
        // that position: 0 opens the colour picker, 1 a photo chooser, 5 the theme tile checked
        // against theam_big4.
        activity.findViewById(R.id.background).performClick();
        activity.backgroundGallery.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensTheCutAsAClipArtAndKeepsItAmongTheCutParts() throws Exception {
        CropActivity activity = open(png(new File(parts, "finalimage2.png"), 100, 80, SUBJECT));

        // The cut sits in the layout's second child.
        ClipArt art = (ClipArt) activity.croppedImageLayout.getChildAt(1);
        Bitmap bitmap = shown(art.imageView);
        assertEquals(100, bitmap.getWidth());
        assertEquals(SUBJECT, pixelAtCentre(bitmap));
        assertEquals(BG, bitmap.getPixel(2, 2));
        // Besides the cut written here, opening leaves one more file in the folder, so it holds
        // two.
        assertEquals(2, parts.list().length);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aCutThatCannotBeDecodedShowsTheToastAndCloses() throws Exception {
        File text = new File(parts, "finalimage2.png");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes());
        }
        CropActivity activity = open(text);

        assertEquals("Image not supported please try again,...", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Only the first child remains, because no clip art was added for the undecodable cut.
        assertEquals(1, activity.croppedImageLayout.getChildCount());
    }

    @Test
    public void theColourGalleryAndThemeTilesEachSetTheBackground() throws Exception {
        CropActivity activity = open(png(new File(parts, "finalimage2.png"), 100, 80, SUBJECT));
        int width = activity.screenWidth;

        tile(activity, 0);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the colour the picker currently shows.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap colour = shown(activity.backgroundImage);
        // A colour background is a square of screenWidth, and the cut layout's height is set to
        // that same width.
        assertEquals(width, colour.getWidth());
        assertEquals(width, colour.getHeight());
        assertEquals(0xFFFFFF00, pixelAtCentre(colour));
        assertEquals(width, activity.croppedImageLayout.getLayoutParams().height);

        tile(activity, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        File photo = png(new File(app.getFilesDir(), "photo.png"), 200, 100, Color.BLUE);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap picked = shown(activity.backgroundImage);
        assertEquals(width, picked.getWidth());
        // A 200 by 100 photo keeps its two-to-one shape: scaled to screenWidth wide, it is
        // screenWidth/2 high.
        assertEquals(width / 2, picked.getHeight());
        assertEquals(Color.BLUE, pixelAtCentre(picked));

        tile(activity, 5);
        // Compares against the top-left pixel of the theme drawable.
        int theme = BitmapFactory.decodeResource(activity.getResources(), R.drawable.theam_big4).getPixel(0, 0);
        assertEquals(theme, pixelAtCentre(shown(activity.backgroundImage)));
        assertTrue(activity.backgroundSet);
    }

    @Test
    public void aCancelledPickOrAFileThatIsNoImageLeavesTheBackgroundUnset() throws Exception {
        CropActivity activity = open(png(new File(parts, "finalimage2.png"), 100, 80, SUBJECT));
        tile(activity, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A result with no data counts as no choice: the toast shows and the progress dialog is
        // closed.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals("No image was chosen.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.progressDialog.isShowing());

        File text = new File(app.getFilesDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes());
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        shadowOf(Looper.getMainLooper()).idle();
        // A file that cannot be decoded as an image leaves no drawable and backgroundSet false.
        assertEquals("image path not found..", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.backgroundSet);
        assertNull(activity.backgroundImage.getDrawable());
    }

    @Test
    public void aPhotoTakenSidewaysIsTurnedUprightWithItsLongerSideAtScreenWidth() throws Exception {
        CropActivity activity = open(png(new File(parts, "finalimage2.png"), 100, 80, SUBJECT));
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(BG);
        File jpeg = new File(app.getFilesDir(), "sideways.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        android.media.ExifInterface exif = new android.media.ExifInterface(jpeg.getPath());
        // The orientation tag marks the 200 by 100 photo as taken sideways, so upright it is 100
        // wide and 200 tall; with its longer side fitted to screenWidth, the width becomes
        // screenWidth/2.
        exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();

        // Called directly, without going through the chooser.
        activity.showBackgroundImage(jpeg.getPath());
        Bitmap shown = shown(activity.backgroundImage);
        assertEquals(activity.screenWidth / 2, shown.getWidth());
        assertEquals(activity.screenWidth, shown.getHeight());
    }

    /** A touch on a view, one pointer per x, y pair, in the view's own coordinates. */
    static void touch(View view, int action, float... xy) {
        // The floats come in pairs, x then y for each pointer, so four values make two pointers
        // with ids 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = xy[2 * i];
            points[i].y = xy[2 * i + 1];
        }
        // Times, meta and button state, device, edge flags, source and flags are all zero; both
        // precisions are 1.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void aTappedCutPartIsPastedAsAClipArtThatMovesScalesAndRotates() throws Exception {
        // An older cut part, 300 pixels square with a green subject, so the pasted part can be
        // told apart from the red cut.
        File older = png(new File(parts, "1700000000.png"), 300, 300, Color.GREEN);
        CropActivity activity = open(png(new File(parts, "finalimage2.png"), 100, 80, SUBJECT));
        // Paste needs a background before it opens the parts gallery.
        tile(activity, 5);

        activity.findViewById(R.id.pastebtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Paste swaps the background strip for the cut-parts gallery, which lists the two files in
        // the folder.
        assertEquals(View.VISIBLE, activity.cutPartsGallery.getVisibility());
        assertEquals(View.GONE, activity.backgroundGallery.getVisibility());
        assertEquals(2, activity.cutPartsGallery.getChildCount());
        // The clicked position is looked up by path in cutPartPaths, so the test does not depend
        // on gallery order.
        activity.cutPartsGallery.performItemClick(null, activity.cutPartPaths.indexOf(older.getPath()), 0);
        assertEquals(3, activity.croppedImageLayout.getChildCount());
        ClipArt first = (ClipArt) activity.croppedImageLayout.getChildAt(1);
        ClipArt pasted = (ClipArt) activity.croppedImageLayout.getChildAt(2);
        // The 300-pixel part is shown 200 wide.
        assertEquals(200, shown(pasted.imageView).getWidth());
        assertEquals(Color.GREEN, pixelAtCentre(shown(pasted.imageView)));
        // Only the newest clip art carries a background; a later click on the layout clears it.
        assertNull(first.getBackground());
        assertNotNull(pasted.getBackground());

        touch(pasted, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pasted, MotionEvent.ACTION_MOVE, 30, 50);
        touch(pasted, MotionEvent.ACTION_UP, 30, 50);
        // One pointer moving from (10, 10) to (30, 50) shifts the clip art by 20 and 40.
        assertEquals(20f, pasted.getTranslationX(), 0.01f);
        assertEquals(40f, pasted.getTranslationY(), 0.01f);
        touch(pasted, MotionEvent.ACTION_DOWN, 0, 0);
        // The second pointer, index 1, goes down at (10, 0), so the two pointers start 10 apart
        // along the x axis.
        touch(pasted, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 10, 0);
        touch(pasted, MotionEvent.ACTION_MOVE, 0, 0, 0, 20);
        // Moving it to (0, 20) doubles the distance from 10 to 20, giving a scale of 2, and turns
        // the line between the pointers from the x axis to the y axis, which is 90 degrees.
        assertEquals(2f, pasted.getScaleX(), 0.01f);
        assertEquals(90f, pasted.getRotation(), 0.01f);

        activity.croppedImageLayout.performClick();
        assertNull(pasted.getBackground());
    }

    @Test
    public void pasteAndDoneRefuseWithoutCutPartsOrABackground() throws Exception {
        File elsewhere = png(new File(app.getFilesDir(), "cut.png"), 100, 80, SUBJECT);
        // The cut lies outside the cut-parts folder, which is still empty, so paste has nothing to
        // list.
        CropActivity activity = open(elsewhere);
        activity.findViewById(R.id.pastebtn).performClick();
        assertEquals("No cut parts to paste", ShadowToast.getTextOfLatestToast());

        // By now the first opening has left a file in the folder, so paste fails on the missing
        // background instead.
        activity = open(elsewhere);
        activity.findViewById(R.id.pastebtn).performClick();
        assertEquals("Add background first ", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.done).performClick();
        assertEquals("Add background to paste", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.cutPartsGallery.getVisibility());
        // Done without a background starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void doneSavesTheCompositeToTheGalleryAndOpensTheShareScreenWithIt() throws Exception {
        CropActivity activity = open(png(new File(parts, "finalimage2.png"), 100, 80, SUBJECT));
        tile(activity, 5);

        activity.findViewById(R.id.done).performClick();
        // The second window is the loading dialog; the share screen opens only after the
        // two-second idle below.
        assertEquals("Loading ad", AppLauncher.texts(AppLauncher.windows(activity).get(1)).get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Photoshare.class.getName(), share.intent.getComponent().getClassName());
        // The request code the screen uses when starting the share screen.
        assertEquals(700, share.requestCode);
        Uri saved = share.intent.getData();
        // On API 29 and up, the composite is a MediaStore entry under Pictures/CutPaste.
        try (Cursor row = app.getContentResolver().query(saved, new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Pictures/CutPaste", row.getString(0));
        }
        Bitmap composite = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(saved));
        // The composite is as wide as the root layout; its centre holds the cut and its corner the
        // theme.
        assertEquals(activity.rootLayout.getWidth(), composite.getWidth());
        assertEquals(SUBJECT, pixelAtCentre(composite));
        int theme = BitmapFactory.decodeResource(activity.getResources(), R.drawable.theam_big4).getPixel(0, 0);
        assertEquals(theme, composite.getPixel(1, 1));
        assertFalse(activity.loadingDialog.isShowing());

        Photoshare photoshare = Robolectric.buildActivity(Photoshare.class, share.intent).setup().get();
        Bitmap photo = shown(photoshare.findViewById(R.id.photoshare_image));
        assertEquals(composite.getWidth(), photo.getWidth());
        assertEquals(SUBJECT, pixelAtCentre(photo));
        photoshare.findViewById(R.id.photoshare_share).performClick();
        // Share starts a chooser whose EXTRA_INTENT is a send intent carrying the saved URI.
        Intent send = shadowOf(photoshare).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void belowApi29TheCompositeIsAFileBelowTheCutPasteFolder() throws Exception {
        CropActivity activity = open(png(new File(parts, "finalimage2.png"), 100, 80, SUBJECT));
        tile(activity, 5);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered only around the click that saves, and the finally block restores it
        // even if the click throws, so the rest of the run sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            activity.findViewById(R.id.done).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Below API 29, the share intent carries a file URI that points into saveDir.
        Uri shared = shadowOf(activity).getNextStartedActivityForResult().intent.getData();
        assertEquals("file", shared.getScheme());
        File file = new File(shared.getPath());
        assertEquals(new File(activity.saveDir), file.getParentFile());
        assertEquals(SUBJECT, pixelAtCentre(BitmapFactory.decodeFile(file.getPath())));
    }

    @Test
    public void backTriesTheBackInterstitialAndClosesTheScreen() throws Exception {
        CropActivity activity = open(png(new File(parts, "finalimage2.png"), 100, 80, SUBJECT));
        // No back interstitial is loaded when the screen opens.
        assertNull(activity.interstitialAdBack);

        activity.onBackPressed();
        // Back shows the loading dialog and waits; after a second the dialog closes and the screen
        // finishes.
        assertEquals("Loading ad", AppLauncher.texts(AppLauncher.windows(activity).get(1)).get(0));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.loadingDialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withTheAdFlagsOffDoneOpensTheShareScreenAtOnceAndBackCloses() throws Exception {
        // The value "0" turns off both interstitials.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("inter_background_done", "0").putString("inter_background_back", "0").commit();
        CropActivity activity = open(png(new File(parts, "finalimage2.png"), 100, 80, SUBJECT));
        tile(activity, 5);

        activity.findViewById(R.id.done).performClick();
        // Without the ad step, the share screen starts at once, with no idle needed.
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Photoshare.class.getName(), share.getComponent().getClassName());
        assertNotNull(share.getData());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the screen with the promo stand-in's JSON served locally and waits up to two seconds
     * for the list to be cached; answers the requests made.
     */
    int openWithPromoHost(File cut) throws Exception {
        // Synchronized because the server's threads record requests while the test reads them.
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = MainActivityTest.serve(null, requests);
        try {
            SharedPreferences user = app.getSharedPreferences("user", 0);
            // Removes the cached list, so a new cache entry can only come from a fresh fetch.
            user.edit().remove("json_stringphotoapp").commit();
            open(cut);
            // Polls at most 200 times 10 ms, about two seconds, and stops once the list is cached;
            // when no fetch happens, the full wait runs out.
            for (int i = 0; i < 200 && !user.contains("json_stringphotoapp"); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return requests.size();
        } finally {
            // Runs even if opening fails, so neither the property nor the server carries over into
            // later tests.
            System.clearProperty("promo.base.url");
            server.stop(0);
        }
    }

    @Test
    public void theHealthPromoListIsFetchedAndCachedUntilItsVersionRises() throws Exception {
        File cut = png(new File(parts, "finalimage2.png"), 100, 80, SUBJECT);
        SharedPreferences user = app.getSharedPreferences("user", 0);
        // The local version, compared with the server version that is stored after a fetch.
        user.edit().putInt("fbhealthwVersion", 1).commit();

        assertEquals(1, openWithPromoHost(cut));
        assertTrue(user.getString("json_stringphotoapp", "").contains("Home Workout"));
        assertEquals(1, user.getInt("server_version_healthw", 0));
        // At the same version there is no request, and the list is not cached again.
        assertEquals(0, openWithPromoHost(cut));
        assertFalse(user.contains("json_stringphotoapp"));

        user.edit().putInt("fbhealthwVersion", 2).commit();
        // Raising the local version to 2 makes the next opening fetch again and store the new
        // server version.
        assertEquals(1, openWithPromoHost(cut));
        assertEquals(2, user.getInt("server_version_healthw", 0));
    }
}
