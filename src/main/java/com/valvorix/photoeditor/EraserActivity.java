/*
 * Runs the background-removal editing screen. A background task loads an automatically cut image
 * and the full original, and the user picks one to erase, repair or flood-fill. The fields mode (1
 * erase, 2 repair, 3 magic) and previousMode decide which layers exist: editedBitmap in
 * frontImage, a mask-derived layer in backImage and a faint guide in transImage, with drawCanvas
 * pointed at the bitmap that strokes clear. Each finger lift composes the visible layers onto an
 * undo stack capped at six. Done composes again, writes a PNG, opens CropActivity and may show an
 * interstitial ad before finishing.
 */
package com.valvorix.photoeditor;

import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.promo.AppConstants;
import app.promo.BitmapSaver;
import app.image.crop.CropBitmapLoader;
import app.image.crop.CroppedImage;
import app.imaging.common.FloodFiller;
import app.photo.editor.resize.ResizeTargetFactory;
import app.common.PrefsHelper;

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
import java.util.ArrayList;
import java.util.Stack;

public class EraserActivity extends InterstitiaAdBackUp implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    /**
     * Static so that the static dismissLoadingDialog and the ad callbacks can close the dialog
     * that showLoadingDialog opened; each showLoadingDialog call replaces the reference with a new
     * dialog.
     */
    public static Dialog loadingDialog;
    /**
     * Assigned a new empty list in onCreate; nothing in this class adds to it.
     */
    public static ArrayList<Uri> imageUris;
    public Context context;
    /**
     * The image the chooser offers for editing. It starts as the decoded original, is switched by
     * the auto_new and reset_new buttons, is what done_new opens, and is what the reset dialog
     * restores into baseBitmap.
     */
    public Bitmap selectedBitmap;

    /**
     * Held from a successful load until the ad is dismissed or fails to show, when the callbacks
     * set it back to null; SaveImageTask shows it only while it is non-null, so each loaded ad is
     * shown at most once.
     */
    public InterstitialAd doneInterstitialAd;
    public SharedPreferences defaultPrefs;
    /**
     * imagePath is read from the "imagePath" extra in onCreate. savedImagePath stays null until
     * SaveImageTask gets a path back from saveBitmap, and navigation to CropActivity is skipped
     * while it is null.
     */
    public String imagePath, savedImagePath;
    public TextView autoNewButton;
    public TextView resetNewButton;
    public TextView repairButton;
    public ImageView doneNewView;
    public TextView eraseButton;
    public TextView zoomButton;
    public TextView magicButton;
    public TextView resetButton;
    public TextView adjustButton;
    public TextView undoButton;
    public TextView doneButton;
    public LinearLayout thresholdLayout;
    public SeekBar brushSeek;
    public SeekBar cursorSeek;
    public LinearLayout seekBarsLayout;
    public SeekBar thresholdSeek;
    public RelativeLayout brushLayout;
    /**
     * Filled in onCreate before initViews runs, because the seek bar maxima there are derived from
     * screenWidth.
     */
    public int screenWidth;
    public int screenHeight;
    public DisplayMetrics displayMetrics;
    public SharedPreferences userPrefs;
    public PrefsHelper adManager;
    /**
     * Passed to BitmapSaver.refreshMediaStore when a deleted file has no media-store row.
     */
    public int sdkVersion;
    public RelativeLayout eraserLayout;
    public RelativeLayout autoManualLayout;
    public ImageView autoImageView;
    public ImageView originalImageView;
    /**
     * frontImage shows editedBitmap and is the only view given this activity's touch listener.
     * backImage shows the repair layer and transImage the faint guide copy. In repair mode,
     * gestures that are not strokes go to all three, so they move together.
     */
    public ImageViewTouch frontImage;
    public ImageViewTouch backImage;
    public ImageViewTouch transImage;
    /**
     * Index of the top of undoStack, or -1 when it is empty; pushUndo and undo keep it at size
     * minus one.
     */
    public int undoIndex;
    /**
     * The bitmap MagicTool draws and fills. MagicTool's constructor points it at the bitmap it is
     * given, and every construction here passes editedBitmap, so both fields then refer to the
     * same object.
     */
    public Bitmap toolBitmap = null;
    public ImageView fingerPointView;
    public ImageView cursorPointView;
    public FrameLayout adContainer;
    /**
     * Rebuilt each time the magic tool is set up. Zoom, undo, composeResult and the mode switches
     * read it whenever mode or previousMode is 3.
     */
    public MagicTool magicTool;
    public ImageView autoCheckbox;
    public ImageView originalCheckbox;
    public LinearLayout layoutContainer;
    public RelativeLayout magicToolLayout;
    public Bitmap originalBitmap;

    /**
     * Brush diameter in view pixels, the cursor's height above the finger in view pixels, and the
     * flood-fill tolerance. The seek bars set them to progress + 5, progress, and progress + 5.
     */
    public int brushSize = 40;
    public int cursorOffset = 150;
    public int thresholdValue = 20;

    /**
     * Minimum move in view pixels on either axis before continueStroke draws another segment.
     */
    public final float touchSlop;
    /**
     * mode is the tool the user last chose. previousMode is the tool whose layers are currently
     * built, so each mode switch compares the two to know which layers to merge or create.
     */
    public int mode = 1;
    public int previousMode = 1;
    public Uri imageUri = null;
    public Path strokePath;
    /**
     * The chosen starting image: the cut from LoadImageTask, or a mutable copy of the original.
     * The repair mask, the guide overlay and reset are all built from it.
     */
    public Bitmap baseBitmap;
    public Bitmap editedBitmap;
    /**
     * Repair mask. It starts fully opaque, repair strokes clear it, and subtractMask shows the
     * base image wherever it has been cleared.
     */
    public Bitmap maskBitmap;
    public Stack<Bitmap> undoStack;
    /**
     * Target of every stroke. Each mode switch rebinds it, to editedBitmap for erase or to
     * maskBitmap for repair, and its matrix is reset on each touch event.
     */
    public Canvas drawCanvas;
    public Paint strokePaint;
    /**
     * lastX and lastY are the previous stroke point in view coordinates, used as the curve control
     * point. touchX and touchY are the raw finger position, used to place the cursor views.
     */
    public float lastX;
    public float lastY;
    public float touchX;
    public float touchY;
    public int imageWidth;
    public int imageHeight = 0;
    /**
     * While true, onTouch passes gestures to the image views instead of drawing. Zoom sets it and
     * the tool buttons clear it. In magic mode it also means the magic view was removed and
     * editedBitmap holds the filled image.
     */
    public boolean busy;
    /**
     * While true, onTouch consumes every event without acting, and the button handlers return at
     * once.
     */
    public boolean locked;

    public String originalImagePath;

    /**
     * undoIndex -1 marks the undo stack as empty until showImage pushes the first state.
     */
    public EraserActivity() {
        touchSlop = 2.0F;
        undoStack = new Stack<Bitmap>();

        undoIndex = -1;
        busy = false;
        locked = false;
        savedImagePath = null;
    }

    /**
     * Binds every view and listener. It must run after screenWidth is set, since the seek bar
     * maxima derive from it. For example, a 1080 px wide screen gives a brush maximum of 180, so
     * brush sizes run 5 to 185 after onProgressChanged adds 5, and a cursor-offset maximum of 216.
     */
    private void initViews() {
        originalImageView = findViewById(R.id.original1);
        autoImageView = findViewById(R.id.auto);
        autoCheckbox = findViewById(R.id.auto_checkbox);
        originalCheckbox = findViewById(R.id.original_checkbox);
        autoCheckbox.setOnClickListener(this);
        originalCheckbox.setOnClickListener(this);

        autoManualLayout = findViewById(R.id.auto_manual);
        eraserLayout = findViewById(R.id.eraser);
        // The editor stays hidden behind the auto/original chooser until a choice makes it visible
        // after a one-second delay in onClick.
        eraserLayout.setVisibility(View.INVISIBLE);
        magicToolLayout = findViewById(R.id.magictool_layout);
        magicToolLayout.setVisibility(View.GONE);

        backImage = findViewById(R.id.back_iv);
        frontImage = findViewById(R.id.front_iv);
        frontImage.setOnTouchListener(this);
        transImage = findViewById(R.id.trans_iv);
        frontImage.setBackgroundColor(Color.TRANSPARENT);
        fingerPointView = findViewById(R.id.fingerpoint);
        cursorPointView = findViewById(R.id.cursorpoint);
        cursorSeek = findViewById(R.id.cursor_seek);
        brushSeek = findViewById(R.id.brush_size);

        brushSeek.setMax(screenWidth / 6);
        cursorSeek.setMax(screenWidth / 5);
        seekBarsLayout = findViewById(R.id.seek_bars);
        repairButton = findViewById(R.id.repair);
        eraseButton = findViewById(R.id.erase);
        zoomButton = findViewById(R.id.zoom);
        magicButton = findViewById(R.id.magic);
        resetButton = findViewById(R.id.reset);
        adjustButton = findViewById(R.id.adjust);
        undoButton = findViewById(R.id.undoimage);
        doneButton = findViewById(R.id.done);
        seekBarsLayout.setVisibility(View.GONE);
        cursorSeek.setOnSeekBarChangeListener(this);
        brushSeek.setOnSeekBarChangeListener(this);
        thresholdLayout = findViewById(R.id.threshold_layout);
        thresholdLayout.setVisibility(View.INVISIBLE);
        thresholdSeek = findViewById(R.id.threshold_seek);

        brushLayout = findViewById(R.id.brush_layout);
        brushLayout.setVisibility(View.VISIBLE);
        thresholdSeek.setOnSeekBarChangeListener(this);
        sdkVersion = Build.VERSION.SDK_INT;

        TextView reset = findViewById(R.id.reset);
        reset.setOnClickListener(this);
        TextView adjust = findViewById(R.id.adjust);
        adjust.setOnClickListener(this);
        TextView undo = findViewById(R.id.undoimage);
        undo.setOnClickListener(this);

        TextView done = findViewById(R.id.done);
        done.setOnClickListener(this);

        TextView repair = findViewById(R.id.repair);
        repair.setOnClickListener(this);
        TextView erase = findViewById(R.id.erase);
        erase.setOnClickListener(this);
        TextView zoom = findViewById(R.id.zoom);
        zoom.setOnClickListener(this);
        TextView magic = findViewById(R.id.magic);
        magic.setOnClickListener(this);

        autoNewButton = findViewById(R.id.auto_new);
        autoNewButton.setOnClickListener(this);
        resetNewButton = findViewById(R.id.reset_new);
        resetNewButton.setOnClickListener(this);
        doneNewView = findViewById(R.id.done_new);
        doneNewView.setOnClickListener(this);
        adContainer = findViewById(R.id.popup_adplaceholder);
        layoutContainer = findViewById(R.id.layoutContainer);
        layoutContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Tag-driven handler. The view tag is parsed as an int, and tags 2 to 8 map to adjust, undo,
     * done, zoom, erase, repair and magic. The mode switches match the onClick branches of the
     * same names, but tabs are not restyled.
     */
    public void ButtonClick(View view) {

        if (locked) {
            return;
        }
        // Stays 0 when the tag is null or not a number, because the exception is swallowed; 0 then
        // reaches the default branch and nothing happens.
        int tag = 0;
        try {
            tag = Integer.parseInt(view.getTag().toString());
        } catch (Exception e) {
        }
        switch (tag) {
            case 2:
                // The brush and cursor bars are not offered in magic mode.
                if (this.mode == 3) {
                    return;
                }
                if (seekBarsLayout.getVisibility() == View.GONE) {
                    seekBarsLayout.setVisibility(View.VISIBLE);
                    return;
                } else {
                    seekBarsLayout.setVisibility(View.GONE);
                    return;
                }
            case 3:
                if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                    seekBarsLayout.setVisibility(View.GONE);
                }
                undo();
                return;
            case 4:
                if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                    seekBarsLayout.setVisibility(View.GONE);
                }
                new SaveImageTask().execute();
                return;
            case 5:
                if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                    seekBarsLayout.setVisibility(View.GONE);
                }
                if (busy) {
                    return;
                }
                // Same zoom logic as the onClick zoom branch: erase and repair only set busy, and
                // magic first takes the filled bitmap back from magicTool.
                switch (this.mode) {
                    case 1:
                    case 2:
                        busy = true;
                        return;
                    case 3:
                        editedBitmap = magicTool.getimage();
                        drawCanvas = new Canvas();
                        drawCanvas.setBitmap(editedBitmap);
                        drawCanvas.drawBitmap(editedBitmap, 0, 0, null);
                        thresholdLayout.setVisibility(View.INVISIBLE);
                        frontImage.setImageBitmap(editedBitmap);
                        frontImage.setImageBitmapReset(editedBitmap, true, null);
                        magicToolLayout.removeAllViews();
                        magicToolLayout.setVisibility(View.GONE);
                        busy = true;
                        return;
                    default:
                        return;
                }
            case 6: {
                if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                    seekBarsLayout.setVisibility(View.GONE);
                }
                brushLayout.setVisibility(View.VISIBLE);
                this.mode = 1;
                // Same erase switch as in onClick: flatten repair layers, take back the magic
                // bitmap, or just clear busy.
                if (1 == this.previousMode) {
                    busy = false;
                    return;
                } else if (this.previousMode == 2) {
                    this.transImage.setImageBitmap(null);
                    Bitmap TmpBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    Canvas TmpCanvas = new Canvas();
                    TmpCanvas.setBitmap(TmpBitmap);
                    try {
                        BitmapDrawable drawable = (BitmapDrawable) backImage.getDrawable();
                        Bitmap backBitmap = drawable.getBitmap();
                        if (backBitmap != null) {
                            TmpCanvas.drawBitmap(backBitmap, 0, 0, null);
                        }
                        if (editedBitmap != null) {
                            TmpCanvas.drawBitmap(editedBitmap, 0, 0, null);
                        }
                    } catch (NullPointerException e2) {
                    } catch (OutOfMemoryError e3) {
                    }
                    this.previousMode = 1;
                    editedBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    drawCanvas = new Canvas();
                    drawCanvas.setBitmap(editedBitmap);
                    drawCanvas.drawBitmap(TmpBitmap, 0, 0, null);
                    frontImage.setImageBitmap(editedBitmap);
                    backImage.setImageBitmap(null);
                    busy = false;
                    return;
                } else if (this.previousMode == 3 && !busy) {
                    thresholdLayout.setVisibility(View.INVISIBLE);
                    this.previousMode = 1;
                    editedBitmap = magicTool.getimage();
                    magicToolLayout.removeAllViews();
                    magicToolLayout.setVisibility(View.GONE);
                    drawCanvas = new Canvas();
                    drawCanvas.setBitmap(editedBitmap);
                    drawCanvas.drawBitmap(editedBitmap, 0, 0, null);

                    frontImage.setImageBitmap(editedBitmap);
                    frontImage.setImageBitmapReset(editedBitmap, true, null);
                    busy = false;
                    return;
                } else if (this.previousMode == 3 && busy) {
                    thresholdLayout.setVisibility(View.INVISIBLE);
                    this.previousMode = 1;
                    busy = false;
                    return;
                } else {
                    busy = false;
                    return;
                }
            }
            case 7: {
                if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                    seekBarsLayout.setVisibility(View.GONE);
                }
                this.mode = 2;
                brushLayout.setVisibility(View.VISIBLE);
                // Same repair switch as in onClick. Every path leaves drawCanvas bound to a fresh
                // opaque maskBitmap.
                if (this.mode == this.previousMode) {
                    busy = false;
                    return;
                }
                if (this.previousMode == 1) {
                    maskBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    drawCanvas = new Canvas();
                    drawCanvas.setBitmap(maskBitmap);
                    drawCanvas.drawColor(Color.BLACK);
                    drawCanvas.drawBitmap(baseBitmap, 0, 0, null);
                    this.previousMode = 2;
                    Bitmap tmpTransBitmap = createAlphaBitmap(baseBitmap, 40);
                    transImage.setImageBitmap(tmpTransBitmap);
                    transImage.setScaleType(ImageView.ScaleType.MATRIX);
                    transImage.setImageBitmapReset(tmpTransBitmap, true, frontImage.getDisplayMatrix());
                    backImage.setImageBitmap(subtractMask(baseBitmap, maskBitmap));
                    backImage.setImageBitmapReset(subtractMask(baseBitmap, maskBitmap), true, frontImage.getDisplayMatrix());
                    busy = false;
                    return;
                } else if (this.previousMode == 3 && !busy) {
                    thresholdLayout.setVisibility(View.INVISIBLE);
                    this.previousMode = 2;
                    editedBitmap = magicTool.getimage();
                    magicToolLayout.removeAllViews();
                    magicToolLayout.setVisibility(View.GONE);
                    maskBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    drawCanvas = new Canvas();
                    drawCanvas.setBitmap(maskBitmap);
                    drawCanvas.drawColor(Color.BLACK);
                    drawCanvas.drawBitmap(baseBitmap, 0, 0, null);
                    Bitmap tmpTransBitmap = createAlphaBitmap(baseBitmap, 50);
                    transImage.setImageBitmap(tmpTransBitmap);
                    transImage.setImageBitmapReset(tmpTransBitmap, true, null);
                    backImage.setImageBitmap(subtractMask(baseBitmap, maskBitmap));
                    backImage.setImageBitmapReset(subtractMask(baseBitmap, maskBitmap), true, null);

                    frontImage.setImageBitmap(editedBitmap);
                    frontImage.setImageBitmapReset(editedBitmap, true, null);

                    magicToolLayout.removeAllViews();
                    magicToolLayout.setVisibility(View.GONE);
                    busy = false;
                    return;
                } else if (this.previousMode == 3 && busy) {
                    thresholdLayout.setVisibility(View.INVISIBLE);

                    Bitmap tmpTransBitmap = createAlphaBitmap(baseBitmap, 50);
                    transImage.setImageBitmap(tmpTransBitmap);
                    transImage.setImageBitmapReset(tmpTransBitmap, true, frontImage.getDisplayMatrix());
                    maskBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    drawCanvas = new Canvas();
                    drawCanvas.setBitmap(maskBitmap);
                    drawCanvas.drawColor(Color.BLACK);
                    drawCanvas.drawBitmap(baseBitmap, 0, 0, null);
                    backImage.setImageBitmap(subtractMask(baseBitmap, maskBitmap));
                    backImage.setImageBitmapReset(subtractMask(baseBitmap, maskBitmap), true, frontImage.getDisplayMatrix());
                    this.previousMode = 2;
                    busy = false;
                    return;
                } else {
                    busy = false;
                    return;
                }
            }
            case 8: {
                if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                    seekBarsLayout.setVisibility(View.GONE);
                }
                this.mode = 3;
                thresholdLayout.setVisibility(View.VISIBLE);
                brushLayout.setVisibility(View.GONE);
                // Same magic switch as in onClick, building a new MagicTool over editedBitmap when
                // needed.
                if (this.mode == this.previousMode && busy) {
                    frontImage.setImageBitmap(null);
                    magicToolLayout.setVisibility(View.VISIBLE);
                    this.magicTool = new MagicTool(this, editedBitmap);
                    magicToolLayout.addView(this.magicTool);
                    busy = false;
                    return;
                } else if (this.mode == this.previousMode && !busy) {
                    busy = false;
                    return;
                } else if (this.previousMode == 2) {
                    this.transImage.setImageBitmap(null);
                    Bitmap TmpBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    Canvas TmpCanvas = new Canvas();
                    TmpCanvas.setBitmap(TmpBitmap);
                    try {
                        BitmapDrawable drawable = (BitmapDrawable) backImage.getDrawable();
                        Bitmap backBitmap = drawable.getBitmap();
                        if (backBitmap != null) {
                            TmpCanvas.drawBitmap(backBitmap, 0, 0, null);
                        }
                        if (editedBitmap != null) {
                            TmpCanvas.drawBitmap(editedBitmap, 0, 0, null);
                        }
                    } catch (NullPointerException e2) {
                    } catch (OutOfMemoryError e3) {
                    }
                    this.previousMode = 3;
                    editedBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    drawCanvas = new Canvas();
                    drawCanvas.setBitmap(editedBitmap);
                    drawCanvas.drawBitmap(TmpBitmap, 0, 0, null);
                    frontImage.setImageBitmap(null);
                    backImage.setImageBitmap(null);
                    magicToolLayout.setVisibility(View.VISIBLE);
                    this.magicTool = new MagicTool(this, editedBitmap);
                    magicToolLayout.addView(this.magicTool);
                    busy = false;
                    return;
                } else if (this.previousMode != 1 || this.editedBitmap == null) {
                    busy = false;
                    return;
                } else {
                    this.previousMode = 3;
                    frontImage.setImageBitmap(null);
                    magicToolLayout.removeAllViews();
                    magicToolLayout.setVisibility(View.VISIBLE);
                    this.magicTool = new MagicTool(this, editedBitmap);
                    magicToolLayout.addView(this.magicTool);
                    busy = false;
                    return;
                }
            }
            default:
                return;
        }
    }

    /**
     * Before the normal back handling, deletes the CropedImage folders in external storage and in
     * the app cache, with the media-store rows of their files. Any exception is printed and back
     * navigation still goes ahead.
     */
    @Override
    public void onBackPressed() {
        String externalCropDir = Environment.getExternalStorageDirectory() + "/CutPaste/CropedImage/";

        try {
            File file = new File(externalCropDir);
            if (file.exists()) {
                deleteRecursive(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String cacheCropDir = context.getCacheDir() + "/CutPaste/CropedImage/";

        try {
            File file = new File(cacheCropDir);
            if (file.exists()) {
                deleteRecursive(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onBackPressed();
    }

    @Override
    public void onBackupAdClosed() {
        dismissLoadingDialog();
        finish();
    }

    /**
     * Children are deleted before their folder because File.delete fails on a non-empty directory.
     * If listFiles returns null for an unreadable folder, the exception surfaces in
     * onBackPressed's catch.
     */
    public void deleteRecursive(File file) {
        sdkVersion = Build.VERSION.SDK_INT;
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursive(child);
                // Runs after the child is deleted, so it clears the matching media-store row or
                // refreshes the store for the removed path.
                deleteMediaEntry(child.getPath());
            }
        }
        file.delete();
    }

    /**
     * Dispatches chooser buttons and editor tabs by view id. Only auto_new and reset_new break out
     * of the switch; every other branch returns, so selectedBitmap is assigned at the bottom only
     * from those two previews.
     */
    @Override
    public void onClick(View v) {
        Bitmap bitmap;
        Handler handler;
        Runnable runnable;

        switch (v.getId()) {
            case R.id.original_checkbox:
                originalCheckbox.setBackgroundResource(R.drawable.checkbox_done);
                // A mutable copy, so baseBitmap stays separate from originalBitmap, which the
                // reset_new preview and the repair refresh still read.
                baseBitmap = originalBitmap.copy(originalBitmap.getConfig(), true);
                // This is the only place originalImagePath is set.
                originalImagePath = getIntent().getStringExtra("ImagePath");

                showImage(baseBitmap);
                handler = new Handler();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        eraserLayout.setVisibility(View.VISIBLE);
                        autoManualLayout.setVisibility(View.INVISIBLE);
                    }
                };
                // The editor replaces the chooser one second after the layers are built.
                handler.postDelayed(runnable, 1000);
                return;
            case R.id.auto_new:
                // The preview and selectedBitmap follow the last preview button pressed; nothing
                // is edited until done_new.
                originalImageView.setImageBitmap(baseBitmap);
                bitmap = baseBitmap;
                break;
            case R.id.reset_new:
                originalImageView.setImageBitmap(originalBitmap);
                bitmap = originalBitmap;
                break;
            case R.id.done_new:
                showImage(selectedBitmap);
                // A newly created bitmap of the same size and config is fully transparent, so
                // sameAs is true only when the chosen image has no visible pixel. The toast then
                // keeps the chooser on screen, although showImage above has already built the
                // layers.
                Bitmap blankBitmap = Bitmap.createBitmap(selectedBitmap.getWidth(), selectedBitmap.getHeight(), selectedBitmap.getConfig());
                if (!selectedBitmap.sameAs(blankBitmap)) {
                    handler = new Handler();
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            eraserLayout.setVisibility(View.VISIBLE);
                            autoManualLayout.setVisibility(View.INVISIBLE);
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                } else {
                    Toast.makeText(getApplicationContext(), "Face not detected please select other image", Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            case R.id.repair: {
                if (locked) {
                    return;
                }
                // Greys every other tab's icons and text and tints repair as active. The
                // setBackground calls below then give each other tab the selector background,
                // while repair keeps the active colour.
                deactivateTabsList(new TextView[]{doneButton, adjustButton, resetButton, magicButton, eraseButton, zoomButton, undoButton});
                highlightTab(repairButton);
                repairButton.setBackgroundColor(getResources().getColor(R.color.button_active));

                undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));

                if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                    seekBarsLayout.setVisibility(View.GONE);
                }
                // Switching into repair. If repair's layers already exist, nothing more is needed.
                this.mode = 2;
                brushLayout.setVisibility(View.VISIBLE);
                if (this.mode == this.previousMode) {
                    busy = false;
                    return;
                }
                // Coming from erase: the mask is filled opaque black with baseBitmap drawn over
                // it, so every pixel has alpha 255 and subtractMask yields a fully transparent
                // back layer at first. drawCanvas now targets the mask, so strokes clear it.
                // transImage shows baseBitmap at alpha 40 of 255, about 16%, as a guide.
                if (this.previousMode == 1) {
                    maskBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    drawCanvas = new Canvas();
                    drawCanvas.setBitmap(maskBitmap);
                    drawCanvas.drawColor(Color.BLACK);
                    drawCanvas.drawBitmap(baseBitmap, 0, 0, null);
                    this.previousMode = 2;
                    Bitmap tmpTransBitmap = createAlphaBitmap(baseBitmap, 40);
                    transImage.setImageBitmap(tmpTransBitmap);
                    transImage.setScaleType(ImageView.ScaleType.MATRIX);
                    transImage.setImageBitmapReset(tmpTransBitmap, true, frontImage.getDisplayMatrix());
                    backImage.setImageBitmap(subtractMask(baseBitmap, maskBitmap));
                    backImage.setImageBitmapReset(subtractMask(baseBitmap, maskBitmap), true, frontImage.getDisplayMatrix());
                    busy = false;
                    return;
                } else if (this.previousMode == 3 && !busy) {
                    thresholdLayout.setVisibility(View.INVISIBLE);
                    this.previousMode = 2;
                    editedBitmap = magicTool.getimage();
                    magicToolLayout.removeAllViews();
                    magicToolLayout.setVisibility(View.GONE);
                    maskBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    drawCanvas = new Canvas();
                    drawCanvas.setBitmap(maskBitmap);
                    drawCanvas.drawColor(Color.BLACK);
                    drawCanvas.drawBitmap(baseBitmap, 0, 0, null);
                    Bitmap tmpTransBitmap = createAlphaBitmap(baseBitmap, 50);
                    transImage.setImageBitmap(tmpTransBitmap);
                    transImage.setImageBitmapReset(tmpTransBitmap, true, null);
                    backImage.setImageBitmap(subtractMask(baseBitmap, maskBitmap));
                    backImage.setImageBitmapReset(subtractMask(baseBitmap, maskBitmap), true, null);

                    frontImage.setImageBitmap(editedBitmap);
                    frontImage.setImageBitmapReset(editedBitmap, true, null);

                    magicToolLayout.removeAllViews();
                    magicToolLayout.setVisibility(View.GONE);
                    busy = false;
                    return;
                } else if (this.previousMode == 3 && busy) {
                    thresholdLayout.setVisibility(View.INVISIBLE);

                    Bitmap tmpTransBitmap = createAlphaBitmap(baseBitmap, 50);
                    transImage.setImageBitmap(tmpTransBitmap);
                    transImage.setImageBitmapReset(tmpTransBitmap, true, frontImage.getDisplayMatrix());
                    maskBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    drawCanvas = new Canvas();
                    drawCanvas.setBitmap(maskBitmap);
                    drawCanvas.drawColor(Color.BLACK);
                    drawCanvas.drawBitmap(baseBitmap, 0, 0, null);
                    backImage.setImageBitmap(subtractMask(baseBitmap, maskBitmap));
                    backImage.setImageBitmapReset(subtractMask(baseBitmap, maskBitmap), true, frontImage.getDisplayMatrix());
                    this.previousMode = 2;
                    busy = false;
                    return;
                } else {
                    busy = false;
                    return;
                }
            }
            case R.id.reset:
                if (locked) {
                    return;
                }
                deactivateTabsList(new TextView[]{repairButton, undoButton, adjustButton, magicButton, zoomButton, doneButton});
                highlightTab(resetButton);

                undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));

                // The actual reset happens only if the user confirms in the dialog.
                showResetDialog();
                return;
            case R.id.undoimage:
                if (locked) {
                    return;
                }
                deactivateTabsList(new TextView[]{eraseButton, adjustButton, resetButton, magicButton, repairButton, zoomButton, doneButton});
                highlightTab(undoButton);

                undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));

                if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                    seekBarsLayout.setVisibility(View.GONE);
                }
                // Hides the size bars, then restores the previous snapshot for the current mode.
                undo();
                return;
            case R.id.erase: {
                if (locked) {
                    return;
                }
                // Switching into erase. Strokes will clear editedBitmap directly.
                highlightEraseTab();

                if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                    seekBarsLayout.setVisibility(View.GONE);
                }
                brushLayout.setVisibility(View.VISIBLE);
                this.mode = 1;
                if (1 == this.previousMode) {
                    busy = false;
                    return;
                } else if (this.previousMode == 2) {
                    this.transImage.setImageBitmap(null);
                    Bitmap TmpBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    Canvas TmpCanvas = new Canvas();
                    TmpCanvas.setBitmap(TmpBitmap);
                    try {
                        BitmapDrawable drawable = (BitmapDrawable) backImage.getDrawable();
                        Bitmap backBitmap = drawable.getBitmap();
                        if (backBitmap != null) {
                            TmpCanvas.drawBitmap(backBitmap, 0, 0, null);
                        }
                        if (editedBitmap != null) {
                            TmpCanvas.drawBitmap(editedBitmap, 0, 0, null);
                        }
                    } catch (NullPointerException e2) {
                    } catch (OutOfMemoryError e3) {
                    }
                    this.previousMode = 1;
                    editedBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    drawCanvas = new Canvas();
                    drawCanvas.setBitmap(editedBitmap);
                    drawCanvas.drawBitmap(TmpBitmap, 0, 0, null);
                    frontImage.setImageBitmap(editedBitmap);
                    backImage.setImageBitmap(null);
                    busy = false;
                    return;
                } else if (this.previousMode == 3 && !busy) {
                    thresholdLayout.setVisibility(View.INVISIBLE);
                    this.previousMode = 1;
                    editedBitmap = magicTool.getimage();
                    magicToolLayout.removeAllViews();
                    magicToolLayout.setVisibility(View.GONE);
                    drawCanvas = new Canvas();
                    drawCanvas.setBitmap(editedBitmap);
                    drawCanvas.drawBitmap(editedBitmap, 0, 0, null);

                    frontImage.setImageBitmap(editedBitmap);
                    frontImage.setImageBitmapReset(editedBitmap, true, null);
                    busy = false;
                    return;
                } else if (this.previousMode == 3 && busy) {
                    thresholdLayout.setVisibility(View.INVISIBLE);
                    this.previousMode = 1;
                    busy = false;
                    return;
                } else {
                    busy = false;
                    return;
                }
            }
            case R.id.zoom:
                if (locked) {
                    return;
                }
                deactivateTabsList(new TextView[]{doneButton, adjustButton, resetButton, magicButton, eraseButton, repairButton, undoButton});
                highlightTab(zoomButton);
                zoomButton.setBackgroundColor(getResources().getColor(R.color.button_active));

                eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));

                if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                    seekBarsLayout.setVisibility(View.GONE);
                }
                // A second zoom press while already zooming does nothing.
                if (busy) {
                    return;
                }
                // In erase and repair, zoom only sets busy, so onTouch forwards gestures to the
                // views for pan and zoom. In magic, the filled bitmap is first taken from
                // magicTool into frontImage and the magic view removed, since the magic view
                // itself cannot be zoomed.
                switch (this.mode) {
                    case 1:
                    case 2:
                        busy = true;
                        return;
                    case 3:
                        editedBitmap = magicTool.getimage();
                        drawCanvas = new Canvas();
                        drawCanvas.setBitmap(editedBitmap);
                        drawCanvas.drawBitmap(editedBitmap, 0, 0, null);
                        thresholdLayout.setVisibility(View.INVISIBLE);
                        frontImage.setImageBitmap(editedBitmap);
                        frontImage.setImageBitmapReset(editedBitmap, true, null);
                        magicToolLayout.removeAllViews();
                        magicToolLayout.setVisibility(View.GONE);
                        busy = true;
                        return;
                    default:
                        return;
                }
            case R.id.magic: {
                if (locked) {
                    return;
                }
                deactivateTabsList(new TextView[]{doneButton, adjustButton, resetButton, eraseButton, zoomButton, repairButton, undoButton});
                highlightTab(magicButton);
                magicButton.setBackgroundColor(getResources().getColor(R.color.button_active));

                zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));

                if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                    seekBarsLayout.setVisibility(View.GONE);
                }
                // Switching into magic. The threshold bar replaces the brush bar.
                this.mode = 3;
                thresholdLayout.setVisibility(View.VISIBLE);
                brushLayout.setVisibility(View.GONE);
                // Returning to magic after zoom: a new MagicTool is built over editedBitmap, which
                // holds the image while busy.
                if (this.mode == this.previousMode && busy) {
                    frontImage.setImageBitmap(null);
                    magicToolLayout.setVisibility(View.VISIBLE);
                    this.magicTool = new MagicTool(this, editedBitmap);
                    magicToolLayout.addView(this.magicTool);
                    busy = false;
                    return;
                } else if (this.mode == this.previousMode && !busy) {
                    busy = false;
                    return;
                } else if (this.previousMode == 2) {
                    this.transImage.setImageBitmap(null);
                    Bitmap TmpBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    Canvas TmpCanvas = new Canvas();
                    TmpCanvas.setBitmap(TmpBitmap);
                    try {
                        BitmapDrawable drawable = (BitmapDrawable) backImage.getDrawable();
                        Bitmap backBitmap = drawable.getBitmap();
                        if (backBitmap != null) {
                            TmpCanvas.drawBitmap(backBitmap, 0, 0, null);
                        }
                        if (editedBitmap != null) {
                            TmpCanvas.drawBitmap(editedBitmap, 0, 0, null);
                        }
                    } catch (NullPointerException e2) {
                    } catch (OutOfMemoryError e3) {
                    }
                    this.previousMode = 3;
                    editedBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    drawCanvas = new Canvas();
                    drawCanvas.setBitmap(editedBitmap);
                    drawCanvas.drawBitmap(TmpBitmap, 0, 0, null);
                    frontImage.setImageBitmap(null);
                    backImage.setImageBitmap(null);
                    magicToolLayout.setVisibility(View.VISIBLE);
                    this.magicTool = new MagicTool(this, editedBitmap);
                    magicToolLayout.addView(this.magicTool);
                    busy = false;
                    return;
                } else if (this.previousMode != 1 || this.editedBitmap == null) {
                    busy = false;
                    return;
                } else {
                    // Coming from erase: the magic view takes over editedBitmap and frontImage is
                    // cleared, so only the magic view draws the image.
                    this.previousMode = 3;
                    frontImage.setImageBitmap(null);
                    magicToolLayout.removeAllViews();
                    magicToolLayout.setVisibility(View.VISIBLE);
                    this.magicTool = new MagicTool(this, editedBitmap);
                    magicToolLayout.addView(this.magicTool);
                    busy = false;
                    return;
                }
            }
            case R.id.adjust:
                if (locked) {
                    return;
                }
                deactivateTabsList(new TextView[]{repairButton, undoButton, resetButton, magicButton, eraseButton, zoomButton, doneButton});
                highlightTab(adjustButton);

                adjustButton.setBackgroundColor(getResources().getColor(R.color.button_active));
                eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));

                // The brush and cursor bars toggle, except in magic mode where they do not apply.
                if (this.mode == 3) {
                    return;
                }
                if (this.seekBarsLayout.getVisibility() == View.GONE) {
                    this.seekBarsLayout.setVisibility(View.VISIBLE);
                    return;
                } else {
                    this.seekBarsLayout.setVisibility(View.GONE);
                    return;
                }
            case R.id.done:
                if (locked) {
                    return;
                }
                deactivateTabsList(new TextView[]{repairButton, adjustButton, resetButton, magicButton, eraseButton, zoomButton, undoButton});
                highlightTab(doneButton);

                undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                eraseButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));

                zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
                doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));

                if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                    seekBarsLayout.setVisibility(View.GONE);
                }
                // Composing and saving run off the UI thread; SaveImageTask then navigates and
                // finishes this screen.
                new SaveImageTask().execute();
                return;
            default:
                return;
        }
        selectedBitmap = bitmap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eraser);

        // Clears the app-wide flag that tracks a full-screen ad on display.
        CutPasteApplication.fullScreenAdShowing = false;
        context = this;

        imagePath = getIntent().getStringExtra("imagePath");

        userPrefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        displayMetrics = new DisplayMetrics();
        // Screen size must be known before initViews sizes the seek bars and before LoadImageTask
        // samples the images to the display.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        initViews();
        // The model loads in the background; nothing here waits for it.
        initModel();
        initPaint();

        adManager = new PrefsHelper(context);

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The interstitial is loaded only when this preference is "1", which is also the default
        // when it is unset. SaveImageTask checks the same preference to decide whether to show an
        // ad.
        if (defaultPrefs.getString("inter_auto_manual_eraser_done", "1").equalsIgnoreCase("1")) {
            loadInterstitialAd();
        }

        imageUris = new ArrayList<>();
        // Loads the cut and original images in the background; the chooser views fill in when it
        // finishes.
        new LoadImageTask().execute(new Void[]{null});

        highlightEraseTab();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.brush_size:

                // Adds 5 so the brush is never smaller than 5 px. For example, progress 35 gives
                // 40, a 40 px cursor ring of radius 18 and a finger dot of radius 8. The stroke
                // width follows at once.
                brushSize = progress + 5;
                cursorPointView.setImageBitmap(createCursorBitmap(brushSize, brushSize / 2, Paint.Style.STROKE));
                fingerPointView.setImageBitmap(createCursorBitmap(brushSize, 10, Paint.Style.FILL_AND_STROKE));
                strokePaint.setStrokeWidth(brushSize);
                break;
            case R.id.cursor_seek:
                // Moves both markers at once, so the user sees the new gap. The cursor sits
                // cursorOffset pixels above the finger marker.
                cursorOffset = progress;
                RelativeLayout.LayoutParams cParm = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Subtracting half the brush centres the size-by-size marker bitmap on the point.
                // Integer division rounds, so brushSize 41 shifts by 20.
                cParm.leftMargin = (int) (touchX - brushSize / 2);
                cParm.topMargin = (int) (touchY - brushSize / 2 - cursorOffset);
                cursorPointView.setLayoutParams(cParm);
                RelativeLayout.LayoutParams fParm = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                fParm.leftMargin = (int) (touchX - brushSize / 2);
                fParm.topMargin = (int) (touchY - brushSize / 2);
                fingerPointView.setLayoutParams(fParm);
                break;
            case R.id.threshold_seek:
                // The flood-fill tolerance is at least 5, matching the brush bar's offset.
                thresholdValue = progress + 5;
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Greys every tab except erase, then tints erase, so the tabs match on return to the
        // screen.
        deactivateTabsList(new TextView[]{repairButton, undoButton, adjustButton, magicButton, zoomButton, doneButton, resetButton});

        highlightTab(eraseButton);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.threshold_seek:
                // Acts only when the user releases the threshold bar. The new tolerance is read by
                // the next flood fill; here the magic view's path is cleared and the layout
                // redrawn.
                this.magicTool.resetPath();
                magicToolLayout.invalidate();
                return;
            default:
                return;
        }
    }

    /**
     * Handles touches on frontImage. With one finger and busy false, it draws erase or repair
     * strokes through drawCanvas and moves the two marker views. Otherwise it hands the gesture to
     * the image views.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (locked) {
            return true;
        }
        // The cast holds because only frontImage registers this listener.
        ImageViewTouchAndDraw imageView = (ImageViewTouchAndDraw) v;
        if (this.seekBarsLayout.getVisibility() == View.VISIBLE) {
            this.seekBarsLayout.setVisibility(View.GONE);
        }
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        frontImage.setScaleType(ImageView.ScaleType.MATRIX);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams cParm = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The drawing path needs exactly one pointer, so a second finger always falls through to
        // pan and zoom.
        if (!busy && event.getPointerCount() == 1) {
            fingerPointView.setVisibility(View.VISIBLE);
            // Magic mode skips the stroke mapping, because MagicTool handles its own touches.
            if (mode != 3) {
                // Builds a view-to-bitmap mapping from the image matrix's translate and scale
                // entries. For example, with scale 2 and translate (100, 50), touch (300, 250)
                // becomes (200, 200) and then (100, 100), the bitmap pixel under the finger.
                // Rotation and skew in the image matrix are not mapped.
                Matrix invertMatrix = new Matrix();
                Matrix mz = new Matrix(imageView.getImageMatrix());

                invertMatrix.reset();
                float[] originalValues = getMatrixValues(mz);
                mz.invert(mz);
                float[] invertedValues = getMatrixValues(mz);
                invertMatrix.postTranslate(-originalValues[2], -originalValues[5]); //  remove offset
                invertMatrix.postScale(invertedValues[0], invertedValues[4]); //  remove scale
                drawCanvas.setMatrix(invertMatrix);
            }
            boolean moveCursors = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchX = event.getX();
                    touchY = event.getY();
                    if (mode != 3) {
                        // The stroke starts cursorOffset view pixels above the finger, under the
                        // ring marker. For example, with the default 150 and the finger at y 600,
                        // drawing happens at y 450, which is 75 bitmap pixels above at scale 2.
                        startStroke(touchX, touchY - cursorOffset);
                    }
                    moveCursors = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (mode != 3) {
                        endStroke();
                    }
                    // Every finger lift, in all three modes, takes a snapshot of the visible
                    // result for the undo stack. It is drawn here on the UI thread, so a stroke
                    // started right after the lift cannot paint into the layers while they are read.
                    new ComposeTask().executeOnExecutor(Runnable::run);
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchX = event.getX();
                    touchY = event.getY();
                    if (mode != 3) {
                        continueStroke(touchX, touchY - cursorOffset);
                    }
                    moveCursors = true;
                    break;
            }

            if (moveCursors) {
                // The finger dot and the ring share the same x, and the ring is drawn cursorOffset
                // higher, mirroring where the stroke lands.
                params.leftMargin = (int) (touchX - brushSize / 2);
                params.topMargin = (int) (touchY - brushSize / 2);
                fingerPointView.setLayoutParams(params);
                cParm.leftMargin = (int) (touchX - brushSize / 2);
                cParm.topMargin = (int) (touchY - brushSize / 2 - cursorOffset);
                cursorPointView.setLayoutParams(cParm);
            }
            if (mode != 3) {
                // Rebinds the view after every event in erase or repair, so strokes show as they
                // are drawn.
                refreshBaseImage();
            }
            return true;
        }
        try {
            // The views' own touch handling gets the gesture and nothing is drawn into drawCanvas.
            // In repair mode the back and guide views get the same event first, so all three
            // layers pan and zoom together.
            if (mode == 1 || mode == 3) {
                ((ImageViewTouchAndDraw) frontImage).setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
            } else if (mode == 2) {
                ((ImageViewTouchAndDraw) backImage).setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
                ((ImageViewTouchAndDraw) frontImage).setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
                ((ImageViewTouchAndDraw) transImage).setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
                backImage.onTouchEvent(event);
                transImage.onTouchEvent(event);
            }
            return imageView.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Stroke paint for both erase and repair. With DST_IN the destination keeps only as much alpha
     * as the source has, and this paint's alpha is 0, so every pixel the stroke covers becomes
     * transparent, with soft edges from anti-aliasing. Round joins and caps keep segment joints
     * smooth.
     */
    public void initPaint() {

        strokePaint = new Paint();
        strokePaint.setAlpha(0);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(brushSize);
        strokePaint.setFilterBitmap(false);
    }

    public final void initModel() {
        // Starts ModelInitTask; its result is only logged.
        new ModelInitTask().execute(new Void[]{null});
    }

    /**
     * Asks for confirmation. On yes, all edits are discarded, the undo stack is cleared, and the
     * screen returns to erase mode with a fresh layer from selectedBitmap.
     */
    public final void showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        final AlertDialog dialog = builder.create();
        builder.setTitle("Confirm");
        builder.setMessage("Do you really want to reset?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                deactivateTabsList(new TextView[]{eraseButton});

                if (locked) {
                    return;
                }
                if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                    seekBarsLayout.setVisibility(View.GONE);
                }
                // Skipped when no image has been loaded or chosen yet.
                if (baseBitmap != null) {
                    baseBitmap = selectedBitmap;
                    cursorOffset = 150;
                    brushSize = 30;
                    thresholdValue = 20;
                    magicToolLayout.removeAllViews();
                    magicToolLayout.setVisibility(View.GONE);
                    thresholdSeek.setProgress(thresholdValue);
                    cursorSeek.setProgress(cursorOffset);
                    brushSeek.setProgress(brushSize);
                    if (seekBarsLayout.getVisibility() == View.VISIBLE) {
                        seekBarsLayout.setVisibility(View.GONE);
                    }
                    if (thresholdLayout.getVisibility() == View.VISIBLE) {
                        thresholdLayout.setVisibility(View.INVISIBLE);
                    }
                    brushLayout.setVisibility(View.VISIBLE);
                    undoIndex = -1;
                    undoStack.clear();
                    // Old layers are recycled before new ones are made, to free memory early. The
                    // undo snapshots were cleared above without being recycled.
                    if (editedBitmap != null && !editedBitmap.isRecycled()) {
                        editedBitmap.recycle();
                        editedBitmap = null;
                    }
                    if (maskBitmap != null && !maskBitmap.isRecycled()) {
                        maskBitmap.recycle();
                        maskBitmap = null;
                    }
                    if (toolBitmap != null && !toolBitmap.isRecycled()) {
                        toolBitmap.recycle();
                        toolBitmap = null;
                    }
                    editedBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    drawCanvas = new Canvas();
                    drawCanvas.setBitmap(editedBitmap);
                    drawCanvas.drawBitmap(baseBitmap, 0, 0, null);
                    // The rebuilt layer becomes undo entry 0.
                    pushUndo(Bitmap.createBitmap(editedBitmap));
                    busy = false;
                    mode = 1;
                    previousMode = 1;
                    frontImage.setImageBitmap(editedBitmap);
                    frontImage.setImageBitmapReset(editedBitmap, true, null);
                    backImage.setImageBitmap(null);
                    backImage.setImageBitmapReset(null, true, null);
                    transImage.setImageBitmap(null);
                    transImage.setImageBitmapReset(null, true, null);
                    // Marker bitmaps for a 30 px brush: a ring of radius 13 and a dot of radius 8.
                    cursorPointView.setImageBitmap(createCursorBitmap(30, 15, Paint.Style.STROKE));
                    fingerPointView.setImageBitmap(createCursorBitmap(30, 10, Paint.Style.FILL_AND_STROKE));
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The erase tab is greyed on either answer.
                deactivateTabsList(new TextView[]{eraseButton});

                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Called after each stroke event. In erase mode, rebinding editedBitmap makes the view show
     * the cleared pixels. In repair mode, the back layer is rebuilt from originalBitmap minus the
     * mask, so pixels a stroke cleared in the mask show the original.
     */
    public void refreshBaseImage() {
        switch (this.mode) {
            case 1:
                frontImage.setImageBitmap(editedBitmap);
                return;
            case 2:
                backImage.setImageBitmap(subtractMask(originalBitmap, maskBitmap));
                return;
            default:
                return;
        }
    }

    /**
     * Flattens what the current mode shows into one image-sized bitmap: front only in erase, back
     * then front in repair, and in magic either editedBitmap after zoom or the magic view's
     * bitmap. Each branch returns the canvas bitmap, blank or part-drawn if a layer is missing.
     */
    public Bitmap composeResult() {
        Bitmap composed = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(composed);
        switch (this.mode) {
            case 1:
                try {
                    Bitmap front = ((BitmapDrawable) this.frontImage.getDrawable()).getBitmap();
                    if (front != null) {
                        canvas.drawBitmap(front, 0, 0, null);
                    }
                    return composed;
                } catch (OutOfMemoryError err) {
                    return composed;
                } catch (Exception exc) {
                    return composed;
                }
            case 2:
                try {
                    Bitmap back = ((BitmapDrawable) this.backImage.getDrawable()).getBitmap();
                    Bitmap front = ((BitmapDrawable) this.frontImage.getDrawable()).getBitmap();
                    if (back != null) {
                        canvas.drawBitmap(back, 0, 0, null);
                    }
                    if (front != null) {
                        canvas.drawBitmap(front, 0, 0, null);
                    }
                    return composed;
                } catch (NullPointerException e) {
                    return composed;
                } catch (OutOfMemoryError err2) {
                    return composed;
                }
            case 3:
                try {
                    Bitmap front;
                    if (this.busy) {
                        front = editedBitmap;
                    } else {
                        front = this.magicTool.getimage();
                    }
                    if (front == null) {
                        return composed;
                    }
                    canvas.drawBitmap(front, 0, 0, null);
                    return composed;
                } catch (NullPointerException e2) {
                    return composed;
                } catch (Exception exc2) {
                    return composed;
                }
            default:
                return composed;
        }
    }

    /**
     * Writes the bitmap as PNG to a fixed name in the app cache on Android 10 and up, or in
     * external storage before that, replacing any earlier file. For example, "finalimage2" becomes
     * ".../CutPaste/CutPics/finalimage2.png". PNG is lossless, so the quality argument has no
     * effect. The path is returned even if writing failed.
     */
    public String saveBitmap(String imageMode, int quality, Bitmap bitmap) {
        String dirPath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dirPath = context.getCacheDir() + "/CutPaste/CutPics/";
        } else {
            dirPath = Environment.getExternalStorageDirectory().toString() + "/CutPaste/CutPics/";
        }
        String filePath = dirPath + imageMode + ".png";
        new File(dirPath).mkdirs();

        File f = new File(filePath);
        if (f.exists()) {
            f.delete();
        }
        try {
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            FileOutputStream fOut = new FileOutputStream(f);
            BufferedOutputStream bos = new BufferedOutputStream(fOut);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
                bos.flush();
            } catch (NullPointerException e) {
            }
            bos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filePath;
    }

    /**
     * Draws the source at the given alpha out of 255 onto a transparent image-sized bitmap; 40
     * gives about 16% opacity and 50 about 20%. Parts of a larger source beyond imageWidth by
     * imageHeight are cut off.
     */
    public final Bitmap createAlphaBitmap(Bitmap bitmap, int alpha) {
        Bitmap actual = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(actual);
        Paint paint = new Paint();
        paint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        return actual;
    }

    /**
     * Returns a transparent size by size bitmap with a circle of radius (radius - 2) centred in
     * it: an outline for the cursor and a filled dot for the finger. Example: brushSize 40 gives a
     * cursor radius of 18 and a dot radius of 8. brushSize 5 gives a cursor radius of 0. The 5 px
     * paint width spreads the outline 2.5 px to each side.
     */
    public final Bitmap createCursorBitmap(int size, int radius, Paint.Style style) {
        Bitmap mask = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Bitmap result = mask.copy(mask.getConfig(), true);
        Canvas maskCanvas = new Canvas(result);
        Paint maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        // The STROKE style, used for the cursor ring, is yellow; any other style, used for the
        // finger dot, is red.
        maskPaint.setColor(style == Paint.Style.STROKE ? Color.YELLOW : Color.RED);
        maskPaint.setStyle(style);
        maskPaint.setStrokeWidth(5.0f);
        maskCanvas.drawCircle(size / 2, size / 2, radius - 2, maskPaint);
        return result;
    }

    /**
     * Sets imageWidth and imageHeight from the chosen image; every later layer, mask and snapshot
     * uses these sizes. It then builds editedBitmap with its first undo entry, shows it, and parks
     * the finger dot 50 px from the left at mid-screen with the ring cursorOffset above it. A null
     * bitmap does nothing.
     */
    public final void showImage(Bitmap bitmap) {
        if (bitmap != null) {
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            startEditing(bitmap);
            frontImage.setImageBitmap(editedBitmap);
            frontImage.setImageBitmapReset(editedBitmap, true, null);
            cursorPointView.setImageBitmap(createCursorBitmap(brushSize, brushSize / 2, Paint.Style.STROKE));
            fingerPointView.setImageBitmap(createCursorBitmap(brushSize, 10, Paint.Style.FILL_AND_STROKE));
            RelativeLayout.LayoutParams fParm = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            fParm.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            fParm.setMargins(50, screenHeight / 2, 0, 0);
            fingerPointView.setLayoutParams(fParm);
            // Each marker pulses from half to full size over 1000 ms; repeat count 3 makes four
            // plays in all, about four seconds, and the end state is kept.
            ScaleAnimation fingerAnimation = new ScaleAnimation(0.5F, 1.0F, 0.5F, 1.0F,
                    Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            fingerAnimation.setDuration(1000L);
            fingerAnimation.setFillAfter(true);
            fingerAnimation.setRepeatCount(3);
            fingerPointView.startAnimation(fingerAnimation);
            ScaleAnimation cursorAnimation = new ScaleAnimation(0.5F, 1.0F, 0.5F, 1.0F,
                    Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            cursorAnimation.setDuration(1000L);
            cursorAnimation.setFillAfter(true);
            cursorAnimation.setRepeatCount(3);
            fingerPointView.startAnimation(cursorAnimation);
            RelativeLayout.LayoutParams cParm = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cParm.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            cParm.addRule(RelativeLayout.CENTER_IN_PARENT);
            cParm.setMargins(50, screenHeight / 2 - cursorOffset, 0, 0);
            cursorPointView.startAnimation(cursorAnimation);
            cursorPointView.setLayoutParams(cParm);
        }
    }

    /**
     * The returned array is row-major: index 0 is x scale, 2 is x translation, 4 is y scale and 5
     * is y translation, the entries onTouch reads.
     */
    public static float[] getMatrixValues(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /**
     * Starts a new path at the mapped point and remembers it as the control point for the first
     * segment.
     */
    public final void startStroke(float x, float y) {
        strokePath.reset();
        strokePath.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    /**
     * Moves under touchSlop on both axes are skipped without updating lastX and lastY, so small
     * moves add up until one axis reaches 2 px. Each accepted move draws a quadratic curve to the
     * midpoint, using the previous point as control, then restarts the path there. For example,
     * last (10, 10) and new (14, 10) draw a curve ending at (12, 10).
     */
    public final void continueStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= touchSlop || dy >= touchSlop) {
            strokePath.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
            drawCanvas.drawPath(strokePath, strokePaint);
            strokePath.reset();
            strokePath.moveTo((lastX + x) / 2, (lastY + y) / 2);
            lastX = x;
            lastY = y;
        }
    }

    public final void endStroke() {
        // Segments were already drawn as the finger moved, so lifting only clears the path.
        strokePath.reset();
    }

    /**
     * Must run after imageWidth and imageHeight are set, as showImage does. It creates the stroke
     * path and a new editedBitmap holding the chosen image, and points drawCanvas at it so erase
     * strokes clear it.
     */
    public void startEditing(Bitmap bitmap) {
        strokePath = new Path();
        editedBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas();
        drawCanvas.setBitmap(editedBitmap);
        drawCanvas.drawBitmap(bitmap, 0, 0, null);
        // Bitmap.createBitmap on a mutable source returns a new copy, so later strokes on
        // editedBitmap do not change the stored first state.
        pushUndo(Bitmap.createBitmap(editedBitmap));
    }

    /**
     * Pushes a snapshot and keeps at most six. For example, a seventh push takes the index from 5
     * to 6; the bottom entry is then recycled and removed, bringing the index back to 5. On
     * OutOfMemoryError the stack is emptied without recycling, and only the new snapshot is kept,
     * at index 0.
     */
    public void pushUndo(Bitmap bitmap) {
        try {
            undoIndex++;
            undoStack.push(bitmap);
            if (undoStack.size() > 6) {
                this.undoStack.elementAt(0).recycle();
                undoStack.removeElementAt(0);
                undoIndex--;
            }

        } catch (OutOfMemoryError e) {
            Toast.makeText(getApplicationContext(), "Insufficient memory, please free some memory space", Toast.LENGTH_SHORT).show();
            undoStack.clear();
            undoIndex = -1;
            undoStack.push(bitmap);
            undoIndex++;
            Runtime.getRuntime().gc();
            System.gc();
        }
    }

    /**
     * DST_OUT keeps the base only where the mask is transparent: result alpha equals base alpha
     * times (1 minus mask alpha). An untouched opaque mask pixel gives a transparent result, and a
     * pixel cleared by a repair stroke gives the base pixel unchanged. Returns null if the bitmap
     * cannot be allocated.
     */
    public final Bitmap subtractMask(Bitmap base, Bitmap mask) {
        try {
            Bitmap result = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setFilterBitmap(false);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(base, 0.0F, 0.0F, null);
            canvas.drawBitmap(mask, 0.0F, 0.0F, paint);
            paint.setXfermode(null);
            return result;
        } catch (OutOfMemoryError e) {
        }
        return null;
    }

    /**
     * The first pass reads only the bounds; failing to open or read the file returns null. The
     * second pass decodes as ARGB_8888 with no density scaling, sampled to the screen as
     * CropBitmapLoader samples the cut, so the two match in size. The result is copied
     * into a mutable bitmap so a Canvas can draw into it. If the file cannot be decoded,
     * decodeStream returns null and copy throws a NullPointerException to the caller.
     */
    public final Bitmap decodeImageFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = CropBitmapLoader.calculateInSampleSize(options, displayMetrics.widthPixels, displayMetrics.heightPixels);
        options.inDither = false;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded;
        try (FileInputStream in = new FileInputStream(path)) {
            decoded = BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return decoded.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Looks up the media-store row whose file path equals the given path. If one exists, that row
     * is deleted by its id. If none exists, the file is deleted again and BitmapSaver refreshes
     * the store for that path.
     */
    public final void deleteMediaEntry(String path) {
        String[] projection = {MediaStore.Images.Media._ID};
        String[] selectionArgs = {path};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.Media.DATA + " = ?",
                selectionArgs,
                null);
        if (!cursor.moveToFirst()) {
            new File(path).delete();
            new BitmapSaver().refreshMediaStore(context, path, sdkVersion);
        } else {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), null, null);
        }
        cursor.close();
    }

    /*-----------------------Admob Pop Ad--------------------------------*/
    public final void loadInterstitialAd() {

        // Loads one interstitial for the done flow, then wires revenue reporting and show
        // callbacks onto it.
        AdRequest adRequest = new AdRequest.Builder().build();
        Log.e("TAG", "setadmobsads");
        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);

                        doneInterstitialAd = interstitialAd;
                        Log.e("TAG", "original onAdLoaded");
                        doneInterstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {

                                AdjustAdRevenue adRevenue = new AdjustAdRevenue("admob_sdk");
                                // Ad values arrive in micro-units, so dividing by one million
                                // gives currency units; 1,500,000 micros becomes 1.5. The same
                                // value goes to Adjust and to the PrefsHelper.
                                adRevenue.setRevenue(adValue.getValueMicros() / 1000000.0d, adValue.getCurrencyCode());
                                Adjust.trackAdRevenue(adRevenue);
                                adManager.logPaidEvent(adValue, "YOUR_INTERSTITIAL_AD_UNIT_ID");
                                adManager.recordAdValue(adValue);
                            }
                        });
                        doneInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Dismissal or a failed show both clear the app-wide flag, close
                                // the loading dialog and drop the ad, so it is not shown twice.
                                CutPasteApplication.fullScreenAdShowing = false;
                                dismissLoadingDialog();
                                doneInterstitialAd = null;
                                Log.e("TAG", "original onAdDismissedFullScreenContent");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                CutPasteApplication.fullScreenAdShowing = false;
                                dismissLoadingDialog();
                                doneInterstitialAd = null;
                                Log.e("TAG", "original onAdFailedToShowFullScreenContent");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Set while the ad covers the screen, for other app code that
                                // reads this static flag.
                                CutPasteApplication.fullScreenAdShowing = true;
                                Log.e("TAG", "original onAdShowedFullScreenContent");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        CutPasteApplication.fullScreenAdShowing = false;
                        Log.e("TAG", "original onAdFailedToLoad");
                        Log.e("TAG", loadAdError.getMessage());
                        doneInterstitialAd = null;
                        // A failed load falls back to the base class's backup ad, which
                        // SaveImageTask shows through getInterstitialAd and showAd.
                        loadAd2(AppConstants.nativeAdUnit);
                    }
                });
    }

    /**
     * Initializes the ResizeTargetFactory singleton with the application context off the UI
     * thread. The result is only written to the log, under a tag that is the format string.
     */
    public class ModelInitTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        public Boolean doInBackground(Void... params) {
            boolean predictorInitialized = ResizeTargetFactory.getInstance().initialize(getApplicationContext());
            Log.e("initialize Mdl: %s", "" + predictorInitialized);
            return predictorInitialized;
        }
    }

    /**
     * Shows a progress dialog, then loads the automatic cut of the "ImagePath" URI through
     * CropBitmapLoader, and the original by decoding that URI's path.
     */
    public class LoadImageTask extends AsyncTask<Void, Void, Boolean> {

        public ProgressDialog progressDialog;

        @Override
        public Boolean doInBackground(Void... params) {
            try {

                // The field imageUri starts as null and is not assigned by this class, so loading
                // always runs. The local imageUri below shadows it.
                if (imageUri == null) {
                    String getImagePath = getIntent().getStringExtra("ImagePath");
                    Log.e("TAG", "imagepath: " + getImagePath);
                    Uri imageUri = Uri.parse(getImagePath);
                    CroppedImage croppedImage = new CropBitmapLoader(getApplicationContext(), imageUri, displayMetrics).loadInBackground();
                    baseBitmap = croppedImage.bitmap;
                    String imagePath = imageUri.getPath();

                    if (imagePath != null)
                        originalBitmap = decodeImageFile(imagePath);
                    // The original is the default selection until a preview button changes it.
                    selectedBitmap = originalBitmap;
                }
            } catch (Exception e) {
                // Any failure is only printed; onPostExecute still runs and shows whatever loaded,
                // and a null bitmap leaves a view empty.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Boolean processed) {
            if (progressDialog != null)
                progressDialog.dismiss();
            autoImageView.setImageBitmap(baseBitmap);
            originalImageView.setImageBitmap(originalBitmap);
            super.onPostExecute(processed);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(EraserActivity.this);
            progressDialog.setMessage("Auto Removing Background");
            progressDialog.show();
        }
    }

    /**
     * Composes the visible result off the UI thread, saves it as a PNG, then hands the file to
     * CropActivity and shows an ad if one is ready.
     */
    public class SaveImageTask extends AsyncTask<Void, Void, Void> {
        public Uri resultUri = null;
        public Bitmap resultBitmap = null;
        public ProgressDialog progressDialog;

        @Override
        public Void doInBackground(Void... params) {
            resultBitmap = composeResult();
            if (resultBitmap != null) {
                // Every save reuses the name finalimage2, so each save overwrites the previous
                // result.
                savedImagePath = saveBitmap("finalimage2", 100, resultBitmap);
            }
            System.gc();
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // The screen opens CropActivity and finishes either way. Only when the preference is
            // "1" (the default) is the loading dialog shown for 2 s before navigation and the ad;
            // otherwise no ad was loaded and navigation is at once.
            progressDialog.dismiss();
            boolean withAd = defaultPrefs.getString("inter_auto_manual_eraser_done", "1").equalsIgnoreCase("1");
            if (withAd) {
                showLoadingDialog();
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (savedImagePath != null) {
                        // On Android 10 and up, the plain cache path is parsed into a URI with no
                        // scheme. Earlier versions require the file to exist and pass a file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            resultUri = Uri.parse(savedImagePath);
                            Intent intent = new Intent(EraserActivity.this, CropActivity.class);
                            intent.setData(resultUri);
                            startActivity(intent);
                        } else {
                            File resultFile = new File(savedImagePath);
                            if (resultFile.exists()) {
                                resultUri = Uri.fromFile(resultFile);
                                Intent intent = new Intent(EraserActivity.this, CropActivity.class);
                                intent.setData(resultUri);
                                startActivity(intent);
                            }
                        }
                    }

                    // This screen's own interstitial is tried first, then the base class's backup
                    // ad, and otherwise the loading dialog is closed. The screen finishes in every
                    // case, with CropActivity already started.
                    if (doneInterstitialAd != null) {
                        doneInterstitialAd.show(EraserActivity.this);
                    } else if (getInterstitialAd() != null) {
                        showAd();
                    } else {
                        dismissLoadingDialog();
                    }
                    finish();
                }
            }, withAd ? 2000 : 0);
            super.onPostExecute(aVoid);
        }

        @Override
        public void onPreExecute() {
            // A non-cancelable dialog covers the screen while composing and saving.
            this.progressDialog = ProgressDialog.show(EraserActivity.this, "", "Loading image...");
            this.progressDialog.setCancelable(false);
            super.onPreExecute();
        }
    }

    /*------------------------Edit area start--------------------------*/
    public class ComposeTask extends AsyncTask<Void, Void, Void> {
        /**
         * Null until doInBackground allocates it. It stays null only if that allocation fails, in
         * which case onPostExecute pushes nothing.
         */
        public Bitmap bitmapResult = null;
        public Canvas composingCanvas;

        /**
         * Draws the currently visible result into a new bitmap, and onPostExecute pushes a copy
         * of it onto the undo stack. After a stroke it runs on the UI thread. AsyncTask.execute
         * runs tasks one at a time on a single background thread. A ComposeTask queued on a magic
         * tap's lift therefore runs after a flood fill queued on the same touch's down event.
         */
        @Override
        public Void doInBackground(Void... unused) {
            this.bitmapResult = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            // composingCanvas comes from onPreExecute, which always runs before doInBackground,
            // whether this task runs on the calling thread or the background executor.
            this.composingCanvas.setBitmap(this.bitmapResult);
            Bitmap source;
            Canvas canvas;
            try {
                switch (mode) {
                    case 1:
                        canvas = this.composingCanvas;
                        source = editedBitmap;
                        break;
                    case 2:

                        // Repair mode stacks the back layer, then editedBitmap on top, which is
                        // what the screen shows.
                        canvas = this.composingCanvas;
                        source = ((BitmapDrawable) backImage.getDrawable()).getBitmap();
                        canvas.drawBitmap(source, 0.0f, 0.0f, null);
                        source = editedBitmap;
                        break;
                    case 3:
                        canvas = this.composingCanvas;
                        // In magic mode the snapshot is the magic view's bitmap, which the flood
                        // fill works on.
                        source = magicTool.getimage();
                        break;
                    default:
                        return null;
                }
                canvas.drawBitmap(source, 0.0f, 0.0f, null);
                return null;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                undoStack.clear();
                undoIndex = -1;
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            Runtime.getRuntime().gc();
            System.gc();
            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            if (this.bitmapResult != null) {
                // A copy is pushed, so the entry cannot change if bitmapResult is drawn on later.
                pushUndo(Bitmap.createBitmap(bitmapResult));
                Runtime.getRuntime().gc();
                System.gc();
            }
        }

        @Override
        public void onPreExecute() {
            System.gc();
            // A new canvas for each task, so consecutive tasks never share drawing state.
            this.composingCanvas = new Canvas();
            super.onPreExecute();
        }
    }

    /**
     * Restores the entry below the top of the stack into the layers of the current mode. For
     * example, [A, B, C] at index 2 discards C and shows B, leaving [A, B] at index 1; one more
     * undo leaves [A] at index 0, and the next one shows the toast.
     */
    public void undo() {
        if (!undoStack.isEmpty()) {
            // A non-empty stack with index -1 only resets the index to 0; nothing is restored on
            // this press.
            if (undoIndex < 0) {
                undoIndex = 0;
                return;
            }
            if (undoIndex == 0) {
                Toast.makeText(getApplicationContext(), "Can't undo more.", Toast.LENGTH_SHORT).show();
                return;
            }
            // the top entry is the current state; the entry below it is restored and kept on the stack
            undoStack.pop();
            Bitmap oldBitmap = null;
            try {
                oldBitmap = undoStack.pop();
                undoIndex--;
                if (!(editedBitmap == null || editedBitmap.isRecycled())) {
                    editedBitmap.recycle();
                    editedBitmap = null;
                    System.gc();
                }
                // The restored state replaces editedBitmap, which was recycled just above.
                switch (mode) {
                    case 1:
                        // The restored state is drawn into a fresh bitmap that drawCanvas can
                        // paint on, so the snapshot on the stack stays as it was.
                        editedBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                        drawCanvas = new Canvas();
                        drawCanvas.setBitmap(editedBitmap);
                        drawCanvas.drawBitmap(oldBitmap, 0.0f, 0.0f, null);
                        frontImage.setImageBitmap(editedBitmap);
                        break;
                    case 2:
                        // In repair mode the restored image goes to frontImage, and the mask is
                        // rebuilt fully opaque, so the back layer starts empty again.
                        editedBitmap = oldBitmap.copy(oldBitmap.getConfig(), true);
                        frontImage.setImageBitmap(editedBitmap);
                        maskBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                        drawCanvas = new Canvas();
                        drawCanvas.setBitmap(maskBitmap);
                        drawCanvas.drawColor(Color.BLACK);
                        drawCanvas.drawBitmap(baseBitmap, 0.0f, 0.0f, null);
                        backImage.setImageBitmap(subtractMask(baseBitmap, maskBitmap));
                        break;
                    case 3:
                        // After zoom in magic mode, the image lives in frontImage, so it is
                        // restored there as in erase mode.
                        if (busy) {
                            editedBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                            drawCanvas = new Canvas();
                            drawCanvas.setBitmap(editedBitmap);
                            drawCanvas.drawBitmap(oldBitmap, 0.0f, 0.0f, null);
                            frontImage.setImageBitmap(editedBitmap);
                            break;
                        } else {
                            // With the magic view active, a copy is handed to it, so fills do not
                            // alter the stack entry, and the view is redrawn.
                            this.magicTool.setimage(Bitmap.createBitmap(oldBitmap));
                            this.magicTool.invalidate();
                            this.magicToolLayout.invalidate();
                            break;
                        }
                }
            } catch (Exception e) {
            } catch (OutOfMemoryError e2) {
                undoStack.clear();
                undoIndex = -1;
            } finally {
                // The restored entry becomes the new top, the current state that the next undo
                // discards.
                if (oldBitmap != null) {
                    undoStack.push(oldBitmap);
                }
            }
        }
    }

    /**
     * Greys every other tab, tints erase as active with the active background colour, and gives
     * every other tab the selector background.
     */
    public final void highlightEraseTab() {
        deactivateTabsList(new TextView[]{repairButton, undoButton, adjustButton, magicButton, resetButton, zoomButton, doneButton});
        highlightTab(eraseButton);
        eraseButton.setBackgroundColor(getResources().getColor(R.color.button_active));
        repairButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
        undoButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
        adjustButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
        magicButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
        resetButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
        zoomButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
        doneButton.setBackground(getResources().getDrawable(R.drawable.selectoranim_handsome));
    }

    /**
     * Full-size view that draws toolBitmap unscaled at its top-left and sizes itself to it, so
     * touch coordinates are bitmap pixel coordinates. Touching down flood-fills from the touched
     * pixel toward transparent. Lifting queues a ComposeTask that pushes an undo snapshot.
     */
    public class MagicTool extends View {
        public Canvas canvas;
        /**
         * The one point object reused for every touch; FloodFillTask keeps a reference to it, not
         * a copy, so a later touch-down rewrites its seed before a queued fill runs.
         */
        public final Point touchPoint = new Point();
        public Paint strokePaint;
        public ProgressDialog progressDialog;
        public Path maskPath;

        /**
         * Shares toolBitmap with the activity rather than copying it, and creates the dialog shown
         * while a fill runs.
         */
        public MagicTool(Context context, Bitmap bitmap) {
            super(context);
            this.strokePaint = new Paint();
            this.strokePaint.setAntiAlias(true);
            toolBitmap = bitmap;
            this.progressDialog = new ProgressDialog(context);
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
            this.strokePaint.setStrokeWidth(5.0f);
            this.maskPath = new Path();
        }

        public void resetPath() {
            this.maskPath.reset();
        }

        public int getCurrentPaintColor() {
            return this.strokePaint.getColor();
        }

        public Bitmap getimage() {
            return toolBitmap;
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Drawn unscaled at the origin, so a pixel at (x, y) on screen is toolBitmap pixel (x,
            // y).
            this.canvas = canvas;
            canvas.drawBitmap(toolBitmap, 0.0f, 0.0f, null);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // The view always measures to the bitmap's size, whatever its parent offers.
            setMeasuredDimension(toolBitmap.getWidth(), toolBitmap.getHeight());
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchPoint.x = (int) x;
                    touchPoint.y = (int) y;
                    // The touched pixel's colour is the colour FloodFiller starts from; a touch
                    // outside the bitmap makes getPixel throw.
                    int clickedColor = toolBitmap.getPixel(touchPoint.x, touchPoint.y);
                    // The fill is given toolBitmap, the seed, the tapped colour and transparent as
                    // the new colour.
                    new FloodFillTask(toolBitmap, touchPoint, clickedColor, Color.TRANSPARENT).execute();
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    // Runs on AsyncTask's shared serial background executor, after any fill queued
                    // earlier.
                    new ComposeTask().execute();
                    break;
            }
            return true;
        }

        /**
         * Re-creates the same state as the constructor for a new bitmap and context.
         */
        public void setbitmapinview(Context contexts, Bitmap bitmap) {
            this.strokePaint = new Paint();
            this.strokePaint.setAntiAlias(true);
            toolBitmap = bitmap;
            this.progressDialog = new ProgressDialog(contexts);
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
            this.strokePaint.setStrokeWidth(5.0f);
            this.maskPath = new Path();
        }

        /**
         * Swaps the bitmap the view draws and fills; callers invalidate the view to show it.
         */
        public void setimage(Bitmap bitmaps) {
            toolBitmap = bitmaps;
        }

        /**
         * Runs FloodFiller off the UI thread while the progress dialog is up, then closes the
         * dialog and redraws the view.
         */
        public class FloodFillTask extends AsyncTask<Void, Integer, Void> {
            public Bitmap bitmap;
            public Point seedPoint;
            public int newColor;
            public int clickedColor;

            public FloodFillTask(Bitmap bitmap, Point seedPoint, int clickedColor, int newColor) {
                this.bitmap = bitmap;
                this.seedPoint = seedPoint;
                this.newColor = newColor;
                this.clickedColor = clickedColor;
                // The dialog shows as soon as the task is created on the UI thread, before execute
                // is called.
                progressDialog.show();
            }

            @Override
            public Void doInBackground(Void... unused) {
                FloodFiller filler = new FloodFiller(this.bitmap, this.clickedColor, this.newColor);
                // thresholdValue is read when the fill starts, not when the tap happened.
                filler.setTolerance(thresholdValue);
                filler.floodFill(this.seedPoint.x, this.seedPoint.y);
                return null;
            }

            @Override
            public void onPostExecute(Void unused) {
                // Clears the path and redraws, so the view shows toolBitmap after the fill.
                progressDialog.dismiss();
                resetPath();
                invalidate();
            }

            @Override
            public void onProgressUpdate(Integer... progress) {
            }

            @Override
            public void onPreExecute() {
                progressDialog.show();
            }
        }
    }

    /*------------------------Edit area end----------------------------*/

    public static void dismissLoadingDialog() {
        // Safe to call when no dialog was ever created or it is already closed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Full-screen, see-through "Loading ad" dialog shown while SaveImageTask waits before
     * navigating. The back button can close it.
     */
    public void showLoadingDialog() {
        Log.e("TAG", "showLoadingAdDialog");
        loadingDialog = new Dialog(this, R.style.AppTheme);
        try {
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingDialog.setContentView(R.layout.loading_ad);
        TextView textLoading = loadingDialog.findViewById(R.id.textloading);
        textLoading.setText("Loading ad");

        loadingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    /**
     * Tints each tab's compound drawables with the inactive colour; SRC_IN keeps each icon's shape
     * and replaces its colour. The text turns inactive too, but only for tabs that have at least
     * one compound drawable.
     */
    public final void deactivateTabsList(TextView[] tabsList) {
        PorterDuffColorFilter colorFilter;
        for (TextView tab : tabsList) {
            Drawable[] drawables = tab.getCompoundDrawablesRelative();
            for (Drawable drawable : drawables) {
                if (drawable != null) {
                    colorFilter = new PorterDuffColorFilter(ContextCompat.getColor(tab.getContext(), R.color.inactivebg), PorterDuff.Mode.SRC_IN);
                    drawable.setColorFilter(colorFilter);
                    tab.setTextColor(getResources().getColor(R.color.inactivebg));
                }
            }
        }
    }

    /**
     * Same tinting as deactivateTabsList, with the active colour, for one tab.
     */
    public final void highlightTab(TextView tab) {
        PorterDuffColorFilter colorFilter;
        Drawable[] drawables = tab.getCompoundDrawablesRelative();
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                colorFilter = new PorterDuffColorFilter(ContextCompat.getColor(tab.getContext(), R.color.activebg), PorterDuff.Mode.SRC_IN);
                drawable.setColorFilter(colorFilter);
                tab.setTextColor(getResources().getColor(R.color.activebg));
            }
        }
    }

}
