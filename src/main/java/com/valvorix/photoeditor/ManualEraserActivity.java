/*
 * Lets the user cut an image out of its background by hand. Erase strokes clear pixels in a
 * working layer, repair strokes reveal the original again through a mask, and magic mode hands the
 * touched colour and Color.TRANSPARENT to a flood filler. The mode field decides where touches go.
 * previousMode and zoomed tell each tab handler which layers to carry over when the tool changes,
 * so workBitmap, maskBitmap, magicBitmap and drawCanvas must be rebuilt before the next stroke.
 * Finished strokes and fills are snapshotted by CompositeTask into an undo stack of at most six
 * entries. Done composes the visible layers, writes a PNG, starts CropActivity and may show an
 * interstitial ad before finishing.
 */
package com.valvorix.photoeditor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.common.PrefsHelper;
import app.imaging.common.FloodFiller;
import app.promo.AppConstants;
import app.promo.BitmapSaver;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.eraser.android.ImageViewTouch;
import com.eraser.android.ImageViewTouchAndDraw;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.bramerel.sharekit.CutPasteApplication;
import com.bramerel.sharekit.InterstitiaAdBackUp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Stack;

/**
 * The base class supplies onBackupAdClosed, getInterstitialAd, showAd and loadAd2, which this
 * screen uses as its fallback ad path alongside its own doneInterstitialAd.
 */
public class ManualEraserActivity extends InterstitiaAdBackUp implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
    /**
     * Replaced by each showLoadingAdDialog call. It is closed from the ad callbacks, from the
     * delayed crop launch and from onBackupAdClosed.
     */
    public static Dialog loadingDialog;
    public TextView adjustButton;
    public TextView undoButton;
    public TextView resetButton;
    public TextView doneButton;
    public TextView eraseButton;
    public TextView repairButton;
    public TextView zoomButton;
    public TextView magicButton;
    /**
     * Three stacked views. backImageView shows the repaired pixels in mode 2, frontImageView shows
     * workBitmap, and transImageView shows a faint copy of the original as a guide. onCreate casts
     * all three to ImageViewTouchAndDraw.
     */
    public ImageViewTouch backImageView;
    public ImageViewTouch frontImageView;
    public ImageViewTouch transImageView;
    /**
     * Set in onCreate and again in deleteRecursive, then passed to BitmapSaver.refreshMediaStore
     * by deleteMediaFile.
     */
    public int sdkVersion;
    public ImageView fingerPointer;
    public ImageView cursorPointer;
    public RelativeLayout magicToolLayout;
    public LinearLayout seekBarsLayout;
    public LinearLayout thresholdLayout;
    public RelativeLayout brushLayout;
    public SeekBar cursorSeek;
    public SeekBar brushSizeSeek;
    public SeekBar thresholdSeek;
    public Context context;
    /**
     * Targets workBitmap in erase mode and maskBitmap in repair mode. Mode switches, undo and
     * reset each wrap a new canvas around the layer to edit, and onTouch replaces its matrix
     * before drawing so view coordinates land on bitmap pixels.
     */
    public Canvas drawCanvas;
    public Paint drawPaint;
    public Path drawPath;
    public MagicTool magicTool;
    public int screenWidth;
    public int screenHeight;
    /**
     * lastX/lastY are the previous stroke point in view coordinates, already raised by
     * cursorOffset. touchX/touchY are the raw finger position, which is used to place the two
     * pointer images.
     */
    public float lastX;
    public float lastY;
    public float touchX;
    public float touchY;
    public InterstitialAd doneInterstitialAd;
    public SharedPreferences prefs;
    public SharedPreferences defaultPrefs;
    public PrefsHelper analytics;
    /**
     * Written by SaveAndCropTask.doInBackground and read by the delayed launch in its
     * onPostExecute.
     */
    public String savedPath = null;
    /**
     * Every tab handler and the reset confirmation return at once while this is true.
     */
    public boolean locked = false;
    public Uri dataUri = null;
    /**
     * Decoded once in onCreate. After that it is only read, as the source for reset, for the
     * repair mask and for the translucent guide.
     */
    public Bitmap originalBitmap = null;
    /**
     * The editable cut-out layer. In magic mode it is handed to MagicTool itself, so magicBitmap
     * usually refers to the same object until undo or reset replaces one of them.
     */
    public Bitmap workBitmap = null;
    /**
     * Fully opaque when repair starts. Repair strokes clear it, and mergeBitmaps turns the cleared
     * areas into visible original pixels.
     */
    public Bitmap maskBitmap = null;
    public Bitmap magicBitmap = null;
    /**
     * Holds at most six full-size snapshots, with the newest on top. The oldest is recycled when a
     * seventh is pushed.
     */
    public Stack<Bitmap> undoStack = new Stack<>();
    /**
     * pushUndo and the normal undo path keep this at undoStack.size() - 1. The value -1 marks a
     * cleared stack, and undo turns a negative value into 0 without restoring anything.
     */
    public int undoIndex = -1;
    public int imageWidth = 0;
    public int imageHeight = 0;
    /**
     * Brush diameter in view pixels. It is used both as the stroke width and as the size of the
     * pointer bitmaps; the brush bar sets it to progress + 5.
     */
    public int brushSize = 40;
    /**
     * Vertical distance in view pixels between the finger and the point where strokes land. The
     * cursor circle is drawn that far above the finger.
     */
    public int cursorOffset = 150;
    /**
     * Colour tolerance handed to FloodFiller. The threshold bar sets it to progress + 5, so it is
     * at least 5 once the bar moves.
     */
    public int thresholdValue = 20;
    /**
     * 1 = erase, 2 = repair, 3 = magic. previousMode records which of these the current layers
     * were built for, and onClick compares the two to choose a conversion.
     */
    public int mode = 1;
    public int previousMode = 1;
    public final float zoomLimit;
    /**
     * True after the zoom tab is tapped. Touches then pan and zoom instead of drawing, and the
     * erase, magic and repair handlers clear it when they reach the end of onClick.
     */
    public boolean zoomed;

    public ManualEraserActivity() {
        this.zoomLimit = 2.0f;
        this.zoomed = false;
    }

    /**
     * Static so the ad callbacks and onBackupAdClosed can close the dialog from wherever they run. It
     * does nothing when no dialog is showing.
     */
    public static void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            Log.e("dialog", "dismissed");
        }
    }

    /**
     * Android's 3x3 matrix in row-major order: index 0 is the x scale, 2 the x translation, 4 the
     * y scale and 5 the y translation. onTouch reads these indexes.
     */
    public static float[] getMatrixValues(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /**
     * Base-class hook for when its ad closes. It closes the loading dialog and finishes this
     * screen.
     */
    @Override
    public void onBackupAdClosed() {
        dismissLoadingDialog();
        finish();
    }

    /**
     * Deletes depth-first, because File.delete does not remove a non-empty directory. After each
     * child is gone its path is also passed to deleteMediaFile so a matching MediaStore row is
     * removed. sdkVersion is refreshed first because deleteMediaFile forwards it.
     */
    public void deleteRecursive(File fileOrDirectory) {
        sdkVersion = Build.VERSION.SDK_INT;
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
                deleteMediaFile(child.getPath());
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * From Android Q on, the folder is inside the app cache directory; on older versions it is
     * under the external storage root. With name "finalimage2" the result is
     * <folder>/CutPaste/CutPics/finalimage2.png.
     */
    public String saveBitmapToCache(String name, int quality, Bitmap bitmap) {
        String folder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            folder = context.getCacheDir().toString() + "/CutPaste/CutPics/";
        } else {
            folder = Environment.getExternalStorageDirectory().toString() + "/CutPaste/CutPics/";
        }
        String path = folder + name + ".png";
        File dir = new File(folder);
        dir.mkdirs();
        FileOutputStream fos;
        try {
            File file = new File(path);
            // An existing file is deleted and recreated so the PNG is written into an empty file.
            if (file.exists()) {
                file.delete();
                try {
                    file.createNewFile();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            try {
                // PNG is lossless, so Bitmap.compress ignores the quality argument. A null bitmap
                // throws NullPointerException here, which is swallowed and leaves an empty file.
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
                bos.flush();
            } catch (NullPointerException e2) {
            }
            bos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The path is returned whatever happened to the write; IO errors are only printed.
        return path;
    }

    /**
     * The output is imageWidth x imageHeight, whatever size the source has. An alpha of 40 out of
     * 255 draws the source at about 16% opacity, and 50 at about 20%.
     */
    public final Bitmap copyWithAlpha(Bitmap source, int alpha) {
        Bitmap result = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAlpha(alpha);
        myCanvas.drawBitmap(source, 0.0f, 0.0f, paint);
        return result;
    }

    /**
     * Example: with six snapshots and undoIndex 5, a push makes seven and index 6. The oldest is
     * then recycled and removed, leaving six snapshots and index 5.
     */
    public void pushUndo(Bitmap snapshot) {
        try {
            this.undoIndex++;
            this.undoStack.push(snapshot);
            if (this.undoStack.size() > 6) {
                this.undoStack.elementAt(0).recycle();
                this.undoStack.removeElementAt(0);
                this.undoIndex--;
            }
        } catch (OutOfMemoryError e) {
            // On out-of-memory the history is dropped and only this snapshot is kept, at index 0.
            Toast.makeText(getApplicationContext(), "Insufficient memory, please free some memory space", Toast.LENGTH_SHORT).show();
            this.undoStack.clear();
            this.undoIndex = -1;
            this.undoStack.push(snapshot);
            this.undoIndex++;
            Runtime.getRuntime().gc();
            System.gc();
        }
    }

    /**
     * Draws what the user currently sees into a new image-sized bitmap for saving. Errors are
     * swallowed, so a blank or partly drawn bitmap can come back.
     */
    public Bitmap composeResult() {
        Bitmap bitmap = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas();
        c.setBitmap(bitmap);
        // Mode 1 uses the front layer alone. Mode 2 stacks the repaired pixels in the back view
        // under the front layer.
        switch (this.mode) {
            case 1:
                try {
                    Bitmap topBitmap = ((BitmapDrawable) frontImageView.getDrawable()).getBitmap();
                    if (topBitmap != null) {
                        c.drawBitmap(topBitmap, 0.0f, 0.0f, null);
                    }
                } catch (OutOfMemoryError e) {
                } catch (Exception e1) {
                }
                break;
            case 2:
                try {
                    Bitmap bottomBitmap = ((BitmapDrawable) backImageView.getDrawable()).getBitmap();
                    Bitmap topBitmap = ((BitmapDrawable) frontImageView.getDrawable()).getBitmap();
                    if (bottomBitmap != null) {
                        c.drawBitmap(bottomBitmap, 0.0f, 0.0f, null);
                    }
                    if (topBitmap != null) {
                        c.drawBitmap(topBitmap, 0.0f, 0.0f, null);
                    }
                } catch (NullPointerException e) {
                } catch (OutOfMemoryError e2) {
                }
                break;
            // When zoomed, the zoom tab has already copied the magic result into workBitmap and
            // removed the MagicTool view, so workBitmap is the current image.
            case 3:
                try {
                    Bitmap sourceBitmap;
                    if (zoomed) {
                        sourceBitmap = workBitmap;
                    } else {
                        sourceBitmap = magicTool.getimage();
                    }
                    if (sourceBitmap == null) {
                        return bitmap;
                    }
                    c.drawBitmap(sourceBitmap, 0.0f, 0.0f, null);
                } catch (NullPointerException e) {
                } catch (Exception ex) {
                }
                break;
        }
        return bitmap;
    }

    /**
     * STROKE gives the yellow ring used as the cursor; any other style gives the red filled dot
     * used as the finger pointer. For brushSize 40 the cursor is a 40x40 bitmap holding a circle
     * of radius 18 centred at (20, 20).
     */
    public final Bitmap createCircleBitmap(int size, int radius, Paint.Style style) {
        // Create an empty bitmap with transparency
        Bitmap transparentBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        // Create a mutable bitmap
        Bitmap myBitmap = transparentBitmap.copy(transparentBitmap.getConfig(), true);

        Canvas canvas = new Canvas(myBitmap);

        Paint paint = new Paint();

        // Smooth the edges of the circle
        paint.setAntiAlias(true);

        // Yellow for the outline cursor, red for the filled finger point
        int color = (style == Paint.Style.STROKE) ? Color.YELLOW : Color.RED;
        paint.setColor(color);

        paint.setStyle(style);

        paint.setStrokeWidth(5);

        // Draw the circle in the center of the canvas
        float centerX = size / 2;
        float centerY = size / 2;

        int adjustedRadius = radius - 2;

        canvas.drawCircle(centerX, centerY, adjustedRadius, paint);

        return myBitmap;
    }

    /**
     * Looks up the MediaStore image whose DATA column equals the path and deletes that row through
     * its content Uri. Without a row it deletes the file directly and passes the path and
     * sdkVersion to BitmapSaver.refreshMediaStore.
     */
    public final void deleteMediaFile(String path) {
        String[] fileProj = new String[] {MediaStore.Images.Media._ID};
        String[] selectionArgsProj = new String[] {path};
        Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        Cursor c = resolver.query(external, fileProj, MediaStore.Images.Media.DATA + " = ?", selectionArgsProj, null);
        if (c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            resolver.delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), null, null);
        } else {
            File file = new File(path);
            file.delete();
            BitmapSaver bitmapSaver = new BitmapSaver();
            bitmapSaver.refreshMediaStore(context, path, sdkVersion);
        }
        c.close();
    }

    /**
     * Called from onTouch after each drawing event. Mode 1 rebinds workBitmap so new strokes
     * appear. Mode 2 builds a fresh merged bitmap from originalBitmap and maskBitmap on every
     * call. Mode 3 draws through MagicTool instead.
     */
    public void refreshPreview() {
        switch (this.mode) {
            case 1:
                this.frontImageView.setImageBitmap(this.workBitmap);
                return;
            case 2:
                this.backImageView.setImageBitmap(mergeBitmaps(this.originalBitmap, this.maskBitmap));
                return;
            default:
                return;
        }
    }

    /**
     * Greys out the other seven tabs, tints the erase tab and gives it the active background, and
     * resets the other tabs to the selector background.
     */
    public final void highlightEraseTab() {
        setTabsInactive(new TextView[]{this.repairButton, this.undoButton, this.adjustButton, this.magicButton, this.resetButton, this.zoomButton, this.doneButton});
        highlightTab(this.eraseButton);
        this.eraseButton.setBackgroundColor(getResources().getColor(R.color.button_active));
        this.repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
        this.undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
        this.adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
        this.magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
        this.resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
        this.zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
        this.doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
    }

    /**
     * Two passes over the file. The first has inJustDecodeBounds set, so it reads only the header
     * and fails early for a missing or unreadable file. The second decodes full pixels at
     * ARGB_8888 with no density scaling.
     */
    public final Bitmap decodeBitmapFile(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(imagePath)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e2) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap originalBitmap;
        try (FileInputStream in = new FileInputStream(imagePath)) {
            originalBitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e3) {
            e3.printStackTrace();
            return null;
        }
        // Returns a mutable copy. If the second decode yields null, this line throws, and onCreate
        // catches that and closes the screen.
        return originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Needs originalBitmap, imageWidth and imageHeight to be set already. The paint has alpha 0
     * with DST_IN, so a stroke multiplies the destination alpha by 0. A pixel of alpha 255 under
     * the stroke becomes 0, and antialiased edges are only partly cleared.
     */
    public void initDrawing() {
        this.drawPaint = new Paint();
        this.drawPaint.setAlpha(0);
        this.drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        this.drawPaint.setAntiAlias(true);
        this.drawPaint.setStyle(Paint.Style.STROKE);
        this.drawPaint.setStrokeJoin(Paint.Join.ROUND);
        this.drawPaint.setStrokeCap(Paint.Cap.ROUND);
        this.drawPaint.setStrokeWidth(this.brushSize);
        this.drawPaint.setFilterBitmap(false);
        this.drawPath = new Path();
        // workBitmap starts as a full copy of the original, and that first state is pushed so undo
        // can return to it.
        this.workBitmap = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
        this.drawCanvas = new Canvas();
        this.drawCanvas.setBitmap(this.workBitmap);
        this.drawCanvas.drawBitmap(this.originalBitmap, 0.0f, 0.0f, null);

        pushUndo(Bitmap.createBitmap(workBitmap));
    }

    /**
     * Removes the CropedImage folders both on external storage and in the cache directory before
     * leaving. The two are in separate try blocks so a failure on one does not stop the other.
     */
    @Override
    public void onBackPressed() {
        String path2 = Environment.getExternalStorageDirectory() + "/CutPaste/CropedImage/";

        try {
            File dir2 = new File(path2);
            if (dir2.exists()) {
                deleteRecursive(dir2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String path3 = this.context.getCacheDir() + "/CutPaste/CropedImage/";

        try {
            File dir3 = new File(path3);
            if (dir3.exists()) {
                deleteRecursive(dir3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onBackPressed();
    }

    /**
     * Tab dispatcher. The adjust, done, reset, undo and zoom cases return early. The erase, magic
     * and repair cases fall through to the last line, which clears zoomed, except when erase is
     * tapped again or magic is tapped again while unzoomed.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.adjust:
                if (this.locked) {
                    return;
                }
                setTabsInactive(new TextView[]{this.repairButton, this.undoButton, this.resetButton, this.magicButton, this.eraseButton, this.zoomButton, this.doneButton});
                highlightTab(this.adjustButton);
                this.adjustButton.setBackgroundColor(getResources().getColor(R.color.button_active));
                this.eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                // In magic mode the adjust tab only recolours the tabs; the brush and cursor bars
                // stay hidden.
                if (this.mode == 3) {
                    return;
                }
                // Toggles the brush-size and cursor-offset bars.
                if (this.seekBarsLayout.getVisibility() == View.GONE) {
                    this.seekBarsLayout.setVisibility(View.VISIBLE);
                } else {
                    this.seekBarsLayout.setVisibility(View.GONE);
                }
                return;
            case R.id.done:
                if (this.locked) {
                    return;
                }
                setTabsInactive(new TextView[]{this.repairButton, this.adjustButton, this.resetButton, this.magicButton, this.eraseButton, this.zoomButton, this.undoButton});
                highlightTab(this.doneButton);
                this.undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                if (this.seekBarsLayout.getVisibility() == View.VISIBLE) {
                    this.seekBarsLayout.setVisibility(View.GONE);
                }
                // Composing, saving and launching the crop screen all happen in the task. This
                // activity finishes from its onPostExecute.
                new SaveAndCropTask().execute();
                return;
            case R.id.erase:
                if (this.locked) {
                    return;
                }
                highlightEraseTab();
                if (this.seekBarsLayout.getVisibility() == View.VISIBLE) {
                    this.seekBarsLayout.setVisibility(View.GONE);
                }
                this.brushLayout.setVisibility(View.VISIBLE);
                this.mode = 1;
                // Tapping erase again while already erasing only leaves zoom.
                if (1 == this.previousMode) {
                    this.zoomed = false;
                    return;
                }
                // Leaving repair: the back view holds the original pixels revealed through the
                // mask. Drawing workBitmap over them gives a new erase layer that contains both.
                // The back view is then cleared because its content now lives in the front layer.
                if (this.previousMode == 2) {
                    this.transImageView.setImageBitmap(null);
                    Bitmap bitmap = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas();
                    c.setBitmap(bitmap);

                    try {
                        Bitmap middleBitmap = ((BitmapDrawable) this.backImageView.getDrawable()).getBitmap();
                        if (middleBitmap != null) {
                            c.drawBitmap(middleBitmap, 0.0f, 0.0f, null);
                        }
                        if (this.workBitmap != null) {
                            c.drawBitmap(this.workBitmap, 0.0f, 0.0f, null);
                        }
                    } catch (NullPointerException e) {
                    } catch (OutOfMemoryError er) {
                    }

                    this.previousMode = 1;
                    this.workBitmap = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
                    this.drawCanvas = new Canvas();
                    this.drawCanvas.setBitmap(this.workBitmap);
                    this.drawCanvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
                    this.frontImageView.setImageBitmap(this.workBitmap);
                    this.backImageView.setImageBitmap(null);
                    break;
                }
                // Leaving unzoomed magic: the magic bitmap becomes the working layer. It is the
                // bitmap MagicTool was built on unless undo replaced it.
                if (this.previousMode == 3 && !this.zoomed) {
                    this.thresholdLayout.setVisibility(View.INVISIBLE);
                    this.previousMode = 1;
                    this.workBitmap = this.magicTool.getimage();
                    magicToolLayout.removeAllViews();
                    magicToolLayout.setVisibility(View.GONE);
                    this.drawCanvas = new Canvas();
                    this.drawCanvas.setBitmap(this.workBitmap);
                    this.drawCanvas.drawBitmap(workBitmap, 0.0f, 0.0f, null);
                    this.frontImageView.setImageBitmap(this.workBitmap);
                    this.frontImageView.setImageBitmapReset(this.workBitmap, true, null);
                    break;
                }
                // When zoomed, the zoom tab has already put the magic result in workBitmap and in
                // the front view, so only the threshold bar and previousMode need updating.
                if (this.previousMode == 3 && this.zoomed) {
                    this.thresholdLayout.setVisibility(View.INVISIBLE);
                    this.previousMode = 1;
                }
                break;
            case R.id.magic:
                if (this.locked) {
                    return;
                }
                setTabsInactive(new TextView[]{this.doneButton, this.adjustButton, this.resetButton, this.zoomButton, this.eraseButton, this.repairButton, this.undoButton});
                highlightTab(this.magicButton);
                this.magicButton.setBackgroundColor(getResources().getColor(R.color.button_active));
                this.zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                if (this.seekBarsLayout.getVisibility() == View.VISIBLE) {
                    this.seekBarsLayout.setVisibility(View.GONE);
                }
                // The threshold bar replaces the brush bar. onStopTrackingTouch relies on
                // MagicTool existing whenever that bar can be dragged.
                this.mode = 3;
                this.thresholdLayout.setVisibility(View.VISIBLE);
                this.brushLayout.setVisibility(View.GONE);
                // Coming back from zoom within magic mode: zoom moved the magic image into
                // workBitmap and removed the view, so a new MagicTool is built over workBitmap.
                // The front view is emptied so only the tool shows.
                if (this.mode == this.previousMode && this.zoomed) {
                    this.frontImageView.setImageBitmap(null);
                    this.magicToolLayout.setVisibility(View.VISIBLE);
                    this.magicTool = new MagicTool(this, this.workBitmap);
                } else if (this.mode == this.previousMode && !this.zoomed) {
                    this.zoomed = false;
                    return;
                } else if (this.previousMode == 2) {
                    // Same folding of the repaired pixels under workBitmap as in the erase case;
                    // MagicTool then works on the combined layer.
                    this.transImageView.setImageBitmap(null);
                    Bitmap bitmap = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(bitmap);
                    try {
                        Bitmap middleBitmap = ((BitmapDrawable) this.backImageView.getDrawable()).getBitmap();
                        if (middleBitmap != null) {
                            canvas.drawBitmap(middleBitmap, 0.0f, 0.0f, null);
                        }
                        if (this.workBitmap != null) {
                            canvas.drawBitmap(this.workBitmap, 0.0f, 0.0f, null);
                        }
                    } catch (NullPointerException | OutOfMemoryError e) {
                    }

                    this.previousMode = 3;
                    this.workBitmap = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
                    this.drawCanvas = new Canvas();
                    this.drawCanvas.setBitmap(this.workBitmap);
                    this.drawCanvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
                    this.frontImageView.setImageBitmap(null);
                    this.backImageView.setImageBitmap(null);
                    this.magicToolLayout.setVisibility(View.VISIBLE);
                    this.magicTool = new MagicTool(this, this.workBitmap);
                } else if (this.previousMode == 1 && this.workBitmap != null) {
                    // From erase, MagicTool takes workBitmap directly, so fills change the erase
                    // layer's bitmap.
                    this.previousMode = 3;
                    this.frontImageView.setImageBitmap(null);
                    this.magicToolLayout.removeAllViews();
                    this.magicToolLayout.setVisibility(View.VISIBLE);
                    this.magicTool = new MagicTool(this, this.workBitmap);
                } else {
                    // With no workBitmap no tool is created and nothing is added.
                    break;
                }
                // Reached only by the three branches above that build a new MagicTool.
                this.magicToolLayout.addView(this.magicTool);
                break;
            case R.id.repair:
                if (this.locked) {
                    return;
                }
                setTabsInactive(new TextView[]{this.doneButton, this.adjustButton, this.resetButton, this.magicButton, this.eraseButton, this.zoomButton, this.undoButton});
                highlightTab(this.repairButton);
                this.repairButton.setBackgroundColor(getResources().getColor(R.color.button_active));
                this.undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                if (this.seekBarsLayout.getVisibility() == View.VISIBLE) {
                    this.seekBarsLayout.setVisibility(View.GONE);
                }
                // The brush bar shows again because repair strokes use the same brush size and
                // cursor offset as erase.
                this.mode = 2;
                this.brushLayout.setVisibility(View.VISIBLE);
                // Tapping repair again while repairing only leaves zoom.
                if (this.mode == this.previousMode) {
                    this.zoomed = false;
                    return;
                }
                // The mask is filled opaque black and the original is drawn over it, so every mask
                // pixel is opaque and the merged back view starts fully transparent. drawCanvas
                // now targets the mask, so strokes clear it and mergeBitmaps then shows the
                // original there.
                if (this.previousMode == 1) {
                    this.maskBitmap = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
                    this.drawCanvas = new Canvas();
                    this.drawCanvas.setBitmap(this.maskBitmap);
                    this.drawCanvas.drawColor(Color.BLACK);
                    this.drawCanvas.drawBitmap(this.originalBitmap, 0.0f, 0.0f, null);
                    this.previousMode = 2;
                    // A 40-alpha copy of the original goes in the guide view. Its matrix and the
                    // back view's are reset from the front view's display matrix, so the three
                    // layers start aligned with the current pan and zoom.
                    Bitmap transBitmap = copyWithAlpha(this.originalBitmap, 40);
                    this.transImageView.setImageBitmap(transBitmap);
                    this.transImageView.setScaleType(ImageView.ScaleType.MATRIX);
                    this.transImageView.setImageBitmapReset(transBitmap, true, this.frontImageView.getDisplayMatrix());
                    this.backImageView.setImageBitmap(mergeBitmaps(this.originalBitmap, this.maskBitmap));
                    this.backImageView.setImageBitmapReset(mergeBitmaps(this.originalBitmap, this.maskBitmap), true, this.frontImageView.getDisplayMatrix());
                    break;
                }
                // Leaving unzoomed magic for repair: the magic result becomes workBitmap, a fresh
                // opaque mask is built, and all three views are reset with a null matrix. The
                // guide alpha here is 50.
                if (this.previousMode == 3 && !this.zoomed) {
                    this.thresholdLayout.setVisibility(View.INVISIBLE);
                    this.previousMode = 2;
                    this.workBitmap = this.magicTool.getimage();
                    this.magicToolLayout.removeAllViews();
                    this.magicToolLayout.setVisibility(View.GONE);
                    this.maskBitmap = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
                    this.drawCanvas = new Canvas();
                    this.drawCanvas.setBitmap(this.maskBitmap);
                    this.drawCanvas.drawColor(Color.BLACK);
                    this.drawCanvas.drawBitmap(this.originalBitmap, 0.0f, 0.0f, null);
                    Bitmap transBitmap = copyWithAlpha(this.originalBitmap, 50);
                    this.transImageView.setImageBitmap(transBitmap);
                    this.transImageView.setImageBitmapReset(transBitmap, true, null);
                    this.backImageView.setImageBitmap(mergeBitmaps(this.originalBitmap, this.maskBitmap));
                    this.backImageView.setImageBitmapReset(mergeBitmaps(this.originalBitmap, this.maskBitmap), true, null);
                    this.frontImageView.setImageBitmap(this.workBitmap);
                    this.frontImageView.setImageBitmapReset(this.workBitmap, true, null);
                    this.magicToolLayout.removeAllViews();
                    this.magicToolLayout.setVisibility(View.GONE);
                    break;
                }
                // Leaving zoomed magic: the front view already shows workBitmap from the zoom
                // step, so only the mask, the merged back view and the guide are built, aligned to
                // the front view's matrix.
                if (this.previousMode == 3 && this.zoomed) {
                    this.thresholdLayout.setVisibility(View.INVISIBLE);
                    Bitmap transBitmap = copyWithAlpha(this.originalBitmap, 50);
                    this.transImageView.setImageBitmap(transBitmap);
                    this.transImageView.setImageBitmapReset(transBitmap, true, this.frontImageView.getDisplayMatrix());
                    this.maskBitmap = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
                    this.drawCanvas = new Canvas();
                    this.drawCanvas.setBitmap(this.maskBitmap);
                    this.drawCanvas.drawColor(Color.BLACK);
                    this.drawCanvas.drawBitmap(this.originalBitmap, 0.0f, 0.0f, null);
                    this.backImageView.setImageBitmap(mergeBitmaps(this.originalBitmap, this.maskBitmap));
                    this.backImageView.setImageBitmapReset(mergeBitmaps(this.originalBitmap, this.maskBitmap), true, this.frontImageView.getDisplayMatrix());
                    this.previousMode = 2;
                }
                break;
            // The reset tab is recoloured here; the changes themselves happen only when the dialog
            // is confirmed.
            case R.id.reset:
                if (this.locked) {
                    return;
                }
                setTabsInactive(new TextView[]{this.repairButton, this.undoButton, this.adjustButton, this.magicButton, this.zoomButton, this.doneButton});
                highlightTab(this.resetButton);
                this.undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                // The dialog callbacks run later, after this handler has returned.
                showResetDialog();
                return;
            case R.id.undoimage:
                if (this.locked) {
                    return;
                }
                setTabsInactive(new TextView[]{this.repairButton, this.adjustButton, this.resetButton, this.magicButton, this.zoomButton, this.doneButton, this.eraseButton});
                highlightTab(this.undoButton);
                this.undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                if (this.seekBarsLayout.getVisibility() == View.VISIBLE) {
                    this.seekBarsLayout.setVisibility(View.GONE);
                }
                // The seek bars are hidden first so they do not cover the restored image.
                undo();
                return;
            // Zoom has no off switch of its own. Tapping erase, magic or repair turns it off, and
            // tapping zoom again while zoomed only recolours the tabs.
            case R.id.zoom:
                if (this.locked) {
                    return;
                }
                setTabsInactive(new TextView[]{this.doneButton, this.adjustButton, this.resetButton, this.magicButton, this.eraseButton, this.repairButton, this.undoButton});
                highlightTab(this.zoomButton);
                this.zoomButton.setBackgroundColor(getResources().getColor(R.color.button_active));
                this.eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                this.doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                if (this.seekBarsLayout.getVisibility() == View.VISIBLE) {
                    this.seekBarsLayout.setVisibility(View.GONE);
                }
                // In magic mode the MagicTool view cannot pan or zoom, so its bitmap is moved into
                // workBitmap and the front view, which can.
                if (!this.zoomed) {
                    switch (this.mode) {
                        case 3:
                            this.workBitmap = this.magicTool.getimage();
                            this.drawCanvas = new Canvas();
                            this.drawCanvas.setBitmap(this.workBitmap);
                            this.drawCanvas.drawBitmap(workBitmap, 0.0f, 0.0f, null);
                            this.thresholdLayout.setVisibility(View.INVISIBLE);
                            this.frontImageView.setImageBitmap(this.workBitmap);
                            this.frontImageView.setImageBitmapReset(this.workBitmap, true, null);
                            magicToolLayout.removeAllViews();
                            magicToolLayout.setVisibility(View.GONE);
                        // No break after case 3: it falls through so zoomed is set in all three
                        // modes.
                        case 1:
                        case 2:
                            this.zoomed = true;
                            break;
                    }
                }
                return;
            default:
                return;
        }
        // Reached by the erase, magic and repair branches that break out of the switch.
        this.zoomed = false;
    }

    /**
     * Wires up the views and listeners, optionally preloads the done ad, decodes the image from
     * the intent's data path, then builds the working layer and places the pointers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_eraser);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.screenHeight = displayMetrics.heightPixels;
        this.screenWidth = displayMetrics.widthPixels;
        this.magicToolLayout = (RelativeLayout) findViewById(R.id.magictool_layout);
        this.magicToolLayout.setVisibility(View.GONE);
        this.backImageView = (ImageViewTouchAndDraw) findViewById(R.id.back_iv);
        this.frontImageView = (ImageViewTouchAndDraw) findViewById(R.id.front_iv);
        this.transImageView = (ImageViewTouchAndDraw) findViewById(R.id.trans_iv);
        this.frontImageView.setBackgroundColor(Color.TRANSPARENT);
        this.fingerPointer = (ImageView) findViewById(R.id.fingerpoint);
        this.cursorPointer = (ImageView) findViewById(R.id.cursorpoint);
        this.cursorSeek = (SeekBar) findViewById(R.id.cursor_seek);
        this.brushSizeSeek = (SeekBar) findViewById(R.id.brush_size);
        // The bar limits scale with the screen. At 1080 px wide the brush runs from 5 to 185 and
        // the cursor offset from 0 to 216.
        this.brushSizeSeek.setMax(this.screenWidth / 6);
        this.cursorSeek.setMax(this.screenWidth / 5);
        this.seekBarsLayout = (LinearLayout) findViewById(R.id.seek_bars);
        this.repairButton = (TextView) findViewById(R.id.repair);
        this.repairButton.setOnClickListener(this::onClick);
        this.resetButton = (TextView) findViewById(R.id.reset);
        this.resetButton.setOnClickListener(this::onClick);
        this.magicButton = (TextView) findViewById(R.id.magic);
        this.magicButton.setOnClickListener(this::onClick);
        this.zoomButton = (TextView) findViewById(R.id.zoom);
        this.zoomButton.setOnClickListener(this::onClick);
        this.doneButton = (TextView) findViewById(R.id.done);
        this.doneButton.setOnClickListener(this::onClick);
        this.undoButton = (TextView) findViewById(R.id.undoimage);
        this.undoButton.setOnClickListener(this::onClick);
        this.eraseButton = (TextView) findViewById(R.id.erase);
        this.eraseButton.setOnClickListener(this::onClick);
        this.adjustButton = (TextView) findViewById(R.id.adjust);
        this.adjustButton.setOnClickListener(this::onClick);
        highlightEraseTab();
        this.seekBarsLayout.setVisibility(View.GONE);
        this.cursorSeek.setOnSeekBarChangeListener(this);
        this.brushSizeSeek.setOnSeekBarChangeListener(this);
        this.thresholdLayout = (LinearLayout) findViewById(R.id.threshold_layout);
        this.thresholdLayout.setVisibility(View.GONE);
        this.thresholdSeek = (SeekBar) findViewById(R.id.threshold_seek);
        this.brushLayout = (RelativeLayout) findViewById(R.id.brush_layout);
        this.brushLayout.setVisibility(View.VISIBLE);
        this.thresholdSeek.setOnSeekBarChangeListener(this);
        this.sdkVersion = Build.VERSION.SDK_INT;
        int sdk = this.sdkVersion;
        this.context = this;
        this.prefs = getSharedPreferences("user", Context.MODE_PRIVATE);
        this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.analytics = new PrefsHelper(this.context);

        // The preference defaults to "1", so the ad is preloaded unless the preference holds
        // another value. SaveAndCropTask checks the same key.
        String type = defaultPrefs.getString("inter_manual_eraser_done", "1");
        if (type.equalsIgnoreCase("1")) {
            loadInterstitialAd();
        }

        // Without intent data getPath throws, and an undecodable file throws in
        // decodeBitmapFile; either way the screen says so and closes, as for a missing path.
        try {
            this.dataUri = getIntent().getData();
            String imagePath = this.dataUri.getPath();

            if (imagePath != null) {
                if (sdk >= Build.VERSION_CODES.Q) {
                    this.originalBitmap = decodeBitmapFile(imagePath);
                } else {
                    this.originalBitmap = decodeBitmapFile(imagePath);
                }
            } else {
                Toast.makeText(this.context, "Image not supported please try again", Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
            Toast.makeText(this.context, "Image not supported please try again", Toast.LENGTH_SHORT).show();
            finish();
        }
        // Skipped when decoding failed, in which case finish() has already been requested above.
        if (this.originalBitmap != null) {
            this.imageWidth = this.originalBitmap.getWidth();
            this.imageHeight = this.originalBitmap.getHeight();
            initDrawing();
            this.frontImageView.setImageBitmap(this.workBitmap);
            this.frontImageView.setImageBitmapReset(this.workBitmap, true, null);
            this.frontImageView.setOnTouchListener(this);
            // Initial pointer images: a ring of brushSize diameter, and a red dot of radius 10
            // drawn at 8.
            this.cursorPointer.setImageBitmap(createCircleBitmap(this.brushSize, this.brushSize / 2, Paint.Style.STROKE));
            this.fingerPointer.setImageBitmap(createCircleBitmap(this.brushSize, 10, Paint.Style.FILL_AND_STROKE));
            RelativeLayout.LayoutParams fingerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // On a 1080x1920 screen the finger dot starts at (540, 960) and the cursor ring at
            // (540, 810), 150 px higher.
            fingerParams.leftMargin = this.screenWidth / 2;
            fingerParams.topMargin = this.screenHeight / 2;
            this.fingerPointer.setLayoutParams(fingerParams);
            RelativeLayout.LayoutParams cursorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cursorParams.leftMargin = this.screenWidth / 2;
            cursorParams.topMargin = (this.screenHeight / 2) - this.cursorOffset;
            this.cursorPointer.setLayoutParams(cursorParams);
        }
    }

    /**
     * Also fires when code calls setProgress, as the reset dialog does. Example: brush progress 35
     * gives brushSize 40, new pointer bitmaps and a stroke width of 40.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.brush_size) {
            this.brushSize = progress + 5;
            this.cursorPointer.setImageBitmap(createCircleBitmap(this.brushSize, this.brushSize / 2, Paint.Style.STROKE));
            this.fingerPointer.setImageBitmap(createCircleBitmap(this.brushSize, 10, Paint.Style.FILL_AND_STROKE));
            this.drawPaint.setStrokeWidth(this.brushSize);
        } else if (seekBar.getId() == R.id.cursor_seek) {
            // Both pointers are moved at once using the last touch position, so the ring shows the
            // new offset above the finger.
            this.cursorOffset = progress;
            RelativeLayout.LayoutParams cursorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cursorParams.leftMargin = (int) (this.touchX - this.brushSize / 2);
            cursorParams.topMargin = (int) (this.touchY - this.brushSize / 2 - this.cursorOffset);
            this.cursorPointer.setLayoutParams(cursorParams);
            RelativeLayout.LayoutParams fingerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            fingerParams.leftMargin = (int) (this.touchX - this.brushSize / 2);
            fingerParams.topMargin = (int) (this.touchY - this.brushSize / 2);
            this.fingerPointer.setLayoutParams(fingerParams);
        } else if (seekBar.getId() == R.id.threshold_seek) {
            // The new tolerance is read when the next fill starts.
            this.thresholdValue = progress + 5;
        }
    }

    /**
     * Tab colours are reset to erase highlighted whatever the current mode is.
     */
    @Override
    public void onResume() {
        super.onResume();
        setTabsInactive(new TextView[]{this.repairButton, this.undoButton, this.adjustButton, this.magicButton, this.zoomButton, this.doneButton, this.resetButton});
        highlightTab(this.eraseButton);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Relies on magicTool existing. The threshold bar only becomes visible in the magic handler,
     * which is where MagicTool is created.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.threshold_seek) {
            this.magicTool.clearPath();
            this.magicToolLayout.invalidate();
        }
    }

    /**
     * Attached to the front view only. A single finger draws unless zoom is on; otherwise the
     * event is passed on for pan and zoom. In magic mode this still moves the pointers and takes a
     * snapshot on lift.
     */
    @SuppressLint({"ClickableViewAccessibility"})
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageViewTouchAndDraw touchView = (ImageViewTouchAndDraw) v;
        if (this.seekBarsLayout.getVisibility() == View.VISIBLE) {
            this.seekBarsLayout.setVisibility(View.GONE);
        }
        touchView.setScaleType(ImageView.ScaleType.MATRIX);
        this.frontImageView.setScaleType(ImageView.ScaleType.MATRIX);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams cursorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Two or more fingers, or zoom mode, mean pan and zoom rather than drawing.
        if (this.zoomed || event.getPointerCount() != 1) {
            try {
                // In repair mode the back and guide views get the same event as the front view, so
                // all three layers keep the same matrix.
                if (this.mode == 1 || this.mode == 3) {
                    ((ImageViewTouchAndDraw) this.frontImageView).setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
                } else if (this.mode == 2) {
                    ((ImageViewTouchAndDraw) this.backImageView).setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
                    ((ImageViewTouchAndDraw) this.frontImageView).setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
                    ((ImageViewTouchAndDraw) this.transImageView).setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
                    this.backImageView.onTouchEvent(event);
                    this.transImageView.onTouchEvent(event);
                }
                return touchView.onTouchEvent(event);
            } catch (IllegalArgumentException illegale) {
                return false;
            }
        }
        // The finger dot is made visible only once drawing input starts.
        this.fingerPointer.setVisibility(View.VISIBLE);
        if (this.mode != 3) {
            // Map view coordinates onto the bitmap: undo the image translation, then apply the inverse scale
            Matrix targetMatrix = new Matrix();
            Matrix viewMatrix = new Matrix(touchView.getImageMatrix());
            targetMatrix.reset();
            float[] savedTransValues = getMatrixValues(viewMatrix);
            viewMatrix.invert(viewMatrix);
            float[] mappedTransValues = getMatrixValues(viewMatrix);
            // Example: with scale 2 and translation (100, 50), a touch at (300, 250) becomes (200,
            // 200) after the translate and (100, 100) after scaling by 1/2, which is the bitmap
            // pixel under the finger.
            targetMatrix.postTranslate(-savedTransValues[2], -savedTransValues[5]);
            targetMatrix.postScale(mappedTransValues[0], mappedTransValues[4]);
            this.drawCanvas.setMatrix(targetMatrix);
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.touchX = event.getX();
                this.touchY = event.getY();
                if (this.mode != 3) {
                    // The stroke starts cursorOffset pixels above the finger, where the cursor
                    // ring is drawn, so the finger does not hide the area being erased.
                    startPath(this.touchX, this.touchY - this.cursorOffset);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                this.touchX = event.getX();
                this.touchY = event.getY();
                if (this.mode != 3) {
                    // Each move draws its own segment straight away; see drawLineTo.
                    drawLineTo(this.touchX, this.touchY - this.cursorOffset);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (this.mode != 3) {
                    resetPath();
                }
                // Each finished stroke is snapshotted here on the UI thread, so a stroke started
                // right after the lift cannot paint into the layer while it is read, and the
                // result is pushed as an undo step.
                new CompositeTask().executeOnExecutor(Runnable::run);
                break;
        }
        // Pointers are centred on their points. With brushSize 40, touch (500, 800) and offset
        // 150, the dot's margins are (480, 780) and the ring's are (480, 630).
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            params.leftMargin = (int) (this.touchX - this.brushSize / 2);
            params.topMargin = (int) (this.touchY - this.brushSize / 2);
            this.fingerPointer.setLayoutParams(params);
            cursorParams.leftMargin = (int) (this.touchX - this.brushSize / 2);
            cursorParams.topMargin = (int) (this.touchY - this.brushSize / 2 - this.cursorOffset);
            this.cursorPointer.setLayoutParams(cursorParams);
        }
        // Magic mode draws through the MagicTool view, so no rebind is needed there.
        if (this.mode != 3) {
            refreshPreview();
        }
        return true;
    }

    /**
     * Yes restores the freshly loaded state: default bar values, an empty history holding a single
     * snapshot of the original, erase mode, no zoom, and cleared back and guide views.
     */
    public final void showResetDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);

        Dialog dialog = alertDialog.create();

        alertDialog.setTitle("Confirm");
        alertDialog.setMessage("Do you really want to reset?");
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setTabsInactive(new TextView[]{resetButton});
                if (locked) {
                    return;
                }
                if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                    seekBarsLayout.setVisibility(View.GONE);
                }
                // Nothing is reset if no image was decoded.
                if (originalBitmap != null) {
                    cursorOffset = 150;
                    brushSize = 30;
                    thresholdValue = 20;
                    magicToolLayout.removeAllViews();
                    magicToolLayout.setVisibility(View.GONE);
                    // setProgress fires onProgressChanged when the value changes, and that adds
                    // its offsets. thresholdValue then becomes 25 and brushSize 35, within each
                    // bar's max, and the stroke width follows.
                    thresholdSeek.setProgress(thresholdValue);
                    cursorSeek.setProgress(cursorOffset);
                    brushSizeSeek.setProgress(brushSize);
                    if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                        seekBarsLayout.setVisibility(View.GONE);
                    }
                    if (thresholdLayout.getVisibility() == View.VISIBLE) {
                        thresholdLayout.setVisibility(View.INVISIBLE);
                    }
                    brushLayout.setVisibility(View.VISIBLE);
                    // The old history is dropped and the three editing bitmaps are recycled before
                    // a new workBitmap is copied from the original. That copy is pushed as the
                    // single undo state.
                    undoIndex = -1;
                    undoStack.clear();
                    if (workBitmap != null && !workBitmap.isRecycled()) {
                        workBitmap.recycle();
                        workBitmap = null;
                    }
                    if (maskBitmap != null && !maskBitmap.isRecycled()) {
                        maskBitmap.recycle();
                        maskBitmap = null;
                    }
                    if (magicBitmap != null && !magicBitmap.isRecycled()) {
                        magicBitmap.recycle();
                        magicBitmap = null;
                    }
                    workBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    drawCanvas = new Canvas();
                    drawCanvas.setBitmap(workBitmap);
                    drawCanvas.drawBitmap(originalBitmap, 0.0f, 0.0f, null);
                    pushUndo(Bitmap.createBitmap(workBitmap));
                    zoomed = false;
                    mode = 1;
                    previousMode = 1;
                    frontImageView.setImageBitmap(workBitmap);
                    frontImageView.setImageBitmapReset(workBitmap, true, null);
                    backImageView.setImageBitmap(null);
                    backImageView.setImageBitmapReset(null, true, null);
                    transImageView.setImageBitmap(null);
                    transImageView.setImageBitmapReset(null, true, null);
                    // The pointer images are redrawn at a fixed size of 30 after the bars have
                    // fired their listeners.
                    cursorPointer.setImageBitmap(createCircleBitmap(30, 15, Paint.Style.STROKE));
                    fingerPointer.setImageBitmap(createCircleBitmap(30, 10, Paint.Style.FILL_AND_STROKE));
                }
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                setTabsInactive(new TextView[]{resetButton});
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Draws observer, then subject with DST_OUT, so result alpha = observer alpha x (1 - subject
     * alpha). A mask pixel of alpha 255 hides the original, 0 shows it unchanged, and 128 leaves
     * about half. Returns null on out-of-memory, which callers pass straight to setImageBitmap.
     */
    public final Bitmap mergeBitmaps(Bitmap observer, Bitmap subject) {
        try {
            Bitmap bm = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setFilterBitmap(false);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(observer, 0.0f, 0.0f, null);
            canvas.drawBitmap(subject, 0.0f, 0.0f, paint);
            paint.setXfermode(null);
            return bm;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Stores the ad only after a successful load. SaveAndCropTask shows it on done and falls back
     * to the base class's ad otherwise.
     */
    public final void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        Log.e("TAG", "setadmobsads");
        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@androidx.annotation.NonNull InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                doneInterstitialAd = interstitialAd;
                Log.e("TAG", "original onAdLoaded");
                doneInterstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(@androidx.annotation.NonNull AdValue adValue) {

                        // Send ad revenue info to Adjust.
                        AdjustAdRevenue adRevenue = new AdjustAdRevenue("admob_sdk");
                        // AdMob reports micros. 2500 micros becomes 0.0025 in the reported
                        // currency.
                        adRevenue.setRevenue(adValue.getValueMicros() / 1000000.0, adValue.getCurrencyCode());
                        Adjust.trackAdRevenue(adRevenue);
                        analytics.logPaidEvent(adValue, "YOUR_INTERSTITIAL_AD_UNIT_ID");
                        analytics.recordAdValue(adValue);
                    }
                });

                doneInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Each callback clears doneInterstitialAd once the ad is dismissed or fails
                        // to show, so one loaded ad is shown at most once.
                        CutPasteApplication.fullScreenAdShowing = false;
                        dismissLoadingDialog();
                        doneInterstitialAd = null;
                        Log.e("TAG", "original onAdDismissedFullScreenContent");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@androidx.annotation.NonNull AdError adError) {
                        CutPasteApplication.fullScreenAdShowing = false;
                        dismissLoadingDialog();
                        doneInterstitialAd = null;
                        Log.e("TAG", "original onAdFailedToShowFullScreenContent");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        CutPasteApplication.fullScreenAdShowing = true;
                        Log.e("TAG", "original onAdShowedFullScreenContent");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@androidx.annotation.NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                CutPasteApplication.fullScreenAdShowing = false;
                Log.e("TAG", "original onAdFailedToLoad");
                Log.e("TAG", loadAdError.getMessage());
                doneInterstitialAd = null;
                // On failure loading passes to the base class's loadAd2 with
                // AppConstants.nativeAdUnit, and doneInterstitialAd stays null.
                loadAd2(AppConstants.nativeAdUnit);
            }
        });
    }

    /**
     * SRC_IN keeps each icon's shape (its alpha) and replaces its colour with the active colour.
     * The text colour is set inside the loop, so a tab without compound drawables keeps its text
     * colour.
     */
    public final void highlightTab(TextView tabSelected) {
        Drawable[] tabDrawables = tabSelected.getCompoundDrawablesRelative();
        for (Drawable drawable : tabDrawables) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(tabSelected.getContext(), R.color.activebg), PorterDuff.Mode.SRC_IN));
                tabSelected.setTextColor(getResources().getColor(R.color.activebg));
            }
        }
    }

    /**
     * Same tinting as highlightTab but with the inactive colour, applied to each tab passed in.
     */
    public final void setTabsInactive(TextView[] buttons) {
        for (TextView tab : buttons) {
            Drawable[] tabDrawables = tab.getCompoundDrawablesRelative();
            for (Drawable drawable : tabDrawables) {
                if (drawable != null) {
                    drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(tab.getContext(), R.color.inactivebg), PorterDuff.Mode.SRC_IN));
                    tab.setTextColor(getResources().getColor(R.color.inactivebg));
                }
            }
        }
    }

    /**
     * A full-screen dialog with a transparent window background that the back key can cancel. It
     * is kept in the static field so dismissLoadingDialog can close it.
     */
    public void showLoadingAdDialog() {
        Log.e("TAG", "showLoadingAdDialog");
        loadingDialog = new Dialog(this, R.style.AppTheme);
        try {
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingDialog.setContentView(R.layout.loading_ad);
        TextView textload = loadingDialog.findViewById(R.id.textloading);
        textload.setText("Loading ad");
        loadingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    /**
     * Movements under 2 px on both axes are ignored. Example: from (10, 10) to (20, 14) it draws a
     * quad curve with control (10, 10) ending at the midpoint (15, 12). The next segment starts
     * from that midpoint, so joins stay smooth.
     */
    public final void drawLineTo(float x, float y) {
        float dx = Math.abs(x - this.lastX);
        float dy = Math.abs(y - this.lastY);
        if (dx >= 2.0f || dy >= 2.0f) {
            this.drawPath.quadTo(this.lastX, this.lastY, (x + this.lastX) / 2.0f, (y + this.lastY) / 2.0f);
            this.drawCanvas.drawPath(this.drawPath, this.drawPaint);
            this.drawPath.reset();
            // The path is reset after each draw, so drawCanvas receives short segments rather than
            // one growing path.
            this.drawPath.moveTo((this.lastX + x) / 2.0f, (this.lastY + y) / 2.0f);
            this.lastX = x;
            this.lastY = y;
        }
    }

    /**
     * Must run before drawLineTo so lastX/lastY belong to the current stroke.
     */
    public final void startPath(float x, float y) {
        this.drawPath.reset();
        this.drawPath.moveTo(x, y);
        this.lastX = x;
        this.lastY = y;
    }

    /**
     * Segments are already drawn by drawLineTo, so clearing the path on lift loses nothing.
     */
    public final void resetPath() {
        this.drawPath.reset();
    }

    /**
     * Example: with three snapshots and undoIndex 2, the current state is popped, the previous one
     * is popped and restored, and undoIndex becomes 1. The finally block pushes it back, leaving
     * two snapshots with the restored one on top as the current state.
     */
    public void undo() {
        if (!this.undoStack.isEmpty()) {
            if (this.undoIndex < 0) {
                this.undoIndex = 0;
            } else if (this.undoIndex == 0) {
                // At index 0 only the first state is left, so nothing is removed.
                Toast.makeText(getApplicationContext(), "Can't undo more.", Toast.LENGTH_SHORT).show();
            } else {
                // Drop the current state, restore the previous one and keep it on the stack
                this.undoStack.pop();
                Bitmap bitmap = null;
                try {
                    bitmap = this.undoStack.pop();
                    this.undoIndex--;
                    if (this.workBitmap != null && !this.workBitmap.isRecycled()) {
                        this.workBitmap.recycle();
                        this.workBitmap = null;
                        System.gc();
                    }
                    // The restored snapshot is copied into new layers rather than drawn on
                    // directly, because it goes back on the stack.
                    switch (this.mode) {
                        case 1:
                            this.workBitmap = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
                            this.drawCanvas = new Canvas();
                            this.drawCanvas.setBitmap(this.workBitmap);
                            this.drawCanvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
                            this.frontImageView.setImageBitmap(this.workBitmap);
                            return;
                        case 2:
                            // In mode 2 CompositeTask snapshots the back view under workBitmap, so
                            // the restored working layer already contains the repaired pixels. A
                            // fresh opaque mask is therefore built and the back view starts
                            // transparent again.
                            this.workBitmap = bitmap.copy(bitmap.getConfig(), true);
                            this.frontImageView.setImageBitmap(this.workBitmap);
                            this.maskBitmap = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
                            this.drawCanvas = new Canvas();
                            this.drawCanvas.setBitmap(this.maskBitmap);
                            this.drawCanvas.drawColor(Color.BLACK);
                            this.drawCanvas.drawBitmap(this.originalBitmap, 0.0f, 0.0f, null);
                            this.backImageView.setImageBitmap(mergeBitmaps(this.originalBitmap, this.maskBitmap));
                            return;
                        case 3:
                            if (!zoomed) {
                                // Unzoomed magic mode gets a copy through setimage, and invalidate
                                // redraws the tool view with it.
                                this.magicTool.setimage(Bitmap.createBitmap(bitmap));
                                this.magicTool.invalidate();
                                this.magicToolLayout.invalidate();
                                return;
                            } else {
                                this.workBitmap = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
                                this.drawCanvas = new Canvas();
                                this.drawCanvas.setBitmap(this.workBitmap);
                                this.drawCanvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
                                this.frontImageView.setImageBitmap(this.workBitmap);
                            }
                            return;
                        default:
                            return;
                    }
                } catch (Exception e) {
                } catch (OutOfMemoryError ex) {
                    // Out-of-memory drops the history. The finally block still pushes the popped
                    // snapshot, so one snapshot remains with undoIndex -1, and the next undo turns
                    // that into 0.
                    this.undoStack.clear();
                    this.undoIndex = -1;
                } finally {
                    // Runs after the return statements too. It puts the restored snapshot back as
                    // the top of the stack.
                    if (bitmap != null) {
                        this.undoStack.push(bitmap);
                    }
                }
            }
        }
    }

    /**
     * A view shown in magicToolLayout that draws magicBitmap at the origin at its own pixel size.
     * Touch-down starts a flood fill at the touched pixel, and touch-up queues an undo snapshot.
     */
    public class MagicTool extends View {

        public Canvas canvas;

        public final Point startPoint = new Point();

        public Paint paint;

        public ProgressDialog progressDialog;

        public Path path;

        public ManualEraserActivity helperActivity;

        public MagicTool(Context c, Bitmap myBitmap) {
            super(c);
            this.paint = new Paint();
            this.paint.setAntiAlias(true);
            // The given bitmap itself is stored, not a copy, so fills change the caller's bitmap.
            ManualEraserActivity.this.magicBitmap = myBitmap;
            this.progressDialog = new ProgressDialog(c);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeJoin(Paint.Join.ROUND);
            this.paint.setStrokeWidth(5);
            this.path = new Path();
            this.helperActivity = new ManualEraserActivity();
        }

        public void clearPath() {
            this.path.reset();
        }

        public int getCurrentPaintColor() {
            return this.paint.getColor();
        }

        /**
         * The zoom, erase and repair handlers read this to take over the magic result.
         */
        public Bitmap getimage() {
            return ManualEraserActivity.this.magicBitmap;
        }

        @Override
        public void onDraw(Canvas c) {
            this.canvas = c;
            c.drawBitmap(ManualEraserActivity.this.magicBitmap, 0.0f, 0.0f, null);
        }

        /**
         * The view is sized to the bitmap, so touch coordinates are bitmap pixel coordinates with
         * no scaling.
         */
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(ManualEraserActivity.this.magicBitmap.getWidth(), ManualEraserActivity.this.magicBitmap.getHeight());
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            int action = e.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    this.startPoint.x = (int) x;
                    this.startPoint.y = (int) y;
                    // The colour under the finger is the one to replace.
                    int pixel = ManualEraserActivity.this.magicBitmap.getPixel(this.startPoint.x, this.startPoint.y);
                    // Both tasks use AsyncTask's default serial executor. The CompositeTask queued
                    // on ACTION_UP therefore runs after this fill finishes and snapshots the
                    // filled bitmap.
                    new MagicFillTask(ManualEraserActivity.this.magicBitmap, this.startPoint, pixel, Color.TRANSPARENT).execute();
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    new CompositeTask().execute();
                    break;
            }
            return true;
        }

        public void setbitmapinview(Context c, Bitmap myBitmap) {
            this.paint = new Paint();
            this.paint.setAntiAlias(true);
            ManualEraserActivity.this.magicBitmap = myBitmap;
            this.progressDialog = new ProgressDialog(c);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeJoin(Paint.Join.ROUND);
            this.paint.setStrokeWidth(5);
            this.path = new Path();
        }

        public void setimage(Bitmap bit) {
            ManualEraserActivity.this.magicBitmap = bit;
        }

        /**
         * Runs FloodFiller off the UI thread on the bitmap it is given, with the progress dialog
         * covering the screen until onPostExecute.
         */
        public class MagicFillTask extends AsyncTask<Void, Integer, Void> {

            public Bitmap bitmap;

            public Point start;

            public int newColor;

            public int replacedColor;

            public MagicFillTask(Bitmap bitmap, Point start, int replacedColor, int newColor) {
                this.bitmap = bitmap;
                this.start = start;
                this.newColor = newColor;
                this.replacedColor = replacedColor;
                MagicTool.this.progressDialog.show();
            }

            @Override
            public Void doInBackground(Void... params) {
                // The tolerance is read when the task runs, so it is the threshold at the moment
                // of the tap.
                FloodFiller magicFill = new FloodFiller(this.bitmap, this.replacedColor, this.newColor);
                magicFill.setTolerance(ManualEraserActivity.this.thresholdValue);
                magicFill.floodFill(this.start.x, this.start.y);
                return null;
            }

            /**
             * Back on the UI thread: closes the dialog and invalidates so onDraw paints
             * magicBitmap again.
             */
            @Override
            public void onPostExecute(Void v) {
                MagicTool.this.progressDialog.dismiss();
                MagicTool.this.clearPath();
                MagicTool.this.invalidate();
            }

            @Override
            public void onProgressUpdate(Integer... progress) {
            }

            @Override
            public void onPreExecute() {
                MagicTool.this.progressDialog.show();
            }
        }
    }

    /**
     * Copies the current layers into a new bitmap and pushes it as an undo step in onPostExecute.
     * onPreExecute must create the canvas before doInBackground uses it.
     */
    public class CompositeTask extends AsyncTask<Void, Void, Void> {

        public Canvas canvas;

        public Bitmap bitmap = null;

        @Override
        public Void doInBackground(Void... args) {
            // bitmap is assigned before drawing, so onPostExecute pushes it even if drawing below
            // fails.
            bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmap);

            try {
                switch (mode) {
                    case 1:
                        canvas.drawBitmap(workBitmap, 0.0f, 0.0f, null);
                        break;
                    // Repair mode stacks the back view's revealed pixels under workBitmap,
                    // matching what is on screen.
                    case 2:
                        canvas.drawBitmap(((BitmapDrawable) backImageView.getDrawable()).getBitmap(),
                                0.0f, 0.0f, null);
                        canvas.drawBitmap(workBitmap, 0.0f, 0.0f, null);
                        break;
                    case 3:
                        canvas.drawBitmap(magicTool.getimage(), 0.0f, 0.0f, null);
                        break;
                }
                return null;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                undoStack.clear();
                undoIndex = -1;
            } catch (Exception e) {
                e.printStackTrace();
            }

            Runtime.getRuntime().gc();
            System.gc();

            return null;
        }

        /**
         * The push happens on the UI thread, like the other pushUndo calls.
         */
        @Override
        public void onPostExecute(Void v) {
            if (bitmap != null) {
                pushUndo(Bitmap.createBitmap(bitmap));
                Runtime.getRuntime().gc();
                System.gc();
            }
        }

        @Override
        public void onPreExecute() {
            System.gc();
            this.canvas = new Canvas();
            super.onPreExecute();
        }
    }

    /**
     * Done flow: composes and saves in the background, then starts CropActivity with the saved
     * file, shows an ad when one is available and finishes this activity.
     */
    public class SaveAndCropTask extends AsyncTask<Void, Void, Void> {

        public ProgressDialog progressDialog;

        public Uri imageUri = null;

        public Bitmap composedBitmap = null;

        @Override
        public Void doInBackground(Void... params) {
            Bitmap bitmap = composeResult();
            this.composedBitmap = bitmap;
            if (bitmap != null) {
                // Overwrites the same finalimage2.png each time.
                savedPath = saveBitmapToCache("finalimage2", 100, bitmap);
            }
            System.gc();
            return null;
        }

        /**
         * Without the preference the delay is 0, so the crop screen starts on the next loop turn.
         * With it the loading dialog shows for 2000 ms first.
         */
        @Override
        public void onPostExecute(Void v) {
            this.progressDialog.dismiss();
            String type = defaultPrefs.getString("inter_manual_eraser_done", "1");

            // Only when the preference is "1" is the loading dialog shown for 2000 ms before the
            // crop screen starts, and the ad then shown over it; otherwise no ad was loaded and the
            // crop screen starts at once. This activity finishes either way.
            boolean withAd = type.equalsIgnoreCase("1");
            if (withAd) {
                showLoadingAdDialog();
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (savedPath != null) {
                        // From Q on, the saved path is parsed into a Uri without a scheme. Older
                        // versions build a file Uri, and only when the file exists.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            imageUri = Uri.parse(savedPath);
                            Intent intent = new Intent(ManualEraserActivity.this, CropActivity.class);
                            intent.setData(imageUri);
                            startActivity(intent);
                        } else {
                            File file = new File(savedPath);
                            if (file.exists()) {
                                imageUri = Uri.fromFile(file);
                                Intent intent = new Intent(ManualEraserActivity.this, CropActivity.class);
                                intent.setData(imageUri);
                                startActivity(intent);
                            }
                        }
                    }

                    // The ad loaded here is tried first, then the base class's ad; if neither
                    // exists the loading dialog is closed at once.
                    if (doneInterstitialAd != null) {
                        doneInterstitialAd.show(ManualEraserActivity.this);
                    } else if (getInterstitialAd() != null) {
                        showAd();
                    } else {
                        dismissLoadingDialog();
                    }
                    // The activity finishes whether or not an ad or the crop screen started.
                    finish();
                }
            }, withAd ? 2000L : 0L);

            super.onPostExecute(v);
        }

        /**
         * Not cancelable, so the user cannot leave while the image is being composed and written.
         */
        @Override
        public void onPreExecute() {
            this.progressDialog = ProgressDialog.show(ManualEraserActivity.this, "", "Loading image...");
            this.progressDialog.setCancelable(false);
            super.onPreExecute();
        }
    }
}
