/*
 * Lets the user build a picture: the image in the launching intent is decoded and placed as a
 * movable ClipArt over a square frame, a background comes from a theme gallery, a color picker or
 * an image picked through ImagePickerHelper, and cut parts saved earlier as PNG files can be
 * pasted on top. The activity fields hold the shared state: interactionLocked blocks input while
 * the native-ad popup is open, backgroundSet gates pasting and saving, and cutPartPaths feeds
 * CutPartsAdapter. Done deselects every ClipArt, saves the root layout's drawing cache into
 * shareUri and opens Photoshare, optionally behind a loading dialog and an interstitial.
 * Interstitial and native ads load in onCreate and reload after results and popup closes, each
 * gated by a "1" string in preferences.
 */
package com.valvorix.photoeditor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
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
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.common.PrefsHelper;
import app.model.AppItem;
import app.promo.AppConstants;
import app.promo.BitmapSaver;
import app.promo.HealthResponse;
import app.net.api.ApiClient;
import com.imagepicker.api.core.ImagePickerHelper;
import com.imagepicker.api.core.callbacks.ImagePickCallback;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.gson.Gson;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.out.multitouch.ClipArt;
import com.bramerel.sharekit.CutPasteApplication;
import com.bramerel.sharekit.InterstitiaAdBackUp;
import com.bramerel.sharekit.Photoshare;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import yuku.ambilwarna.AmbilWarnaDialog;

public class CropActivity extends InterstitiaAdBackUp implements ImagePickCallback {
    public TextView backgroundButton;
    public TextView pasteButton;
    public Gallery cutPartsGallery;
    public FrameLayout croppedImageLayout;
    public ImageView doneButton;
    public ClipArt clipArt;
    /**
     * Id given to the next ClipArt in addClipArt and then incremented, so each added ClipArt gets
     * its own id; it starts at the int default of 0.
     */
    public int nextViewId;
    /**
     * Copy of Build.VERSION.SDK_INT taken in onCreate; onBackPressed reads it to choose between a
     * MediaStore delete and a plain file delete.
     */
    public int sdkVersion;
    /**
     * Bitmap decoded from the intent data in onCreate; it becomes the first ClipArt, is written as
     * a cut part and is recycled in onDestroy.
     */
    public Bitmap sourceBitmap;
    /**
     * Data Uri of the launching intent; its path is read in onCreate and deleted again in
     * onBackPressed.
     */
    public Uri imageUri;
    public ThemeAdapter backgroundAdapter;
    public Gallery backgroundGallery;
    public CutPartsAdapter cutPartsAdapter;
    /**
     * Absolute paths of saved cut-part files, filled by loadCutPartFiles; index n is position n in
     * CutPartsAdapter and in the cut-parts gallery listener.
     */
    public ArrayList<String> cutPartPaths;
    public File[] cutPartFiles;
    public String folderName = "CutPaste";
    /**
     * Destination directory handed to BitmapSaver.saveBitmap below Android Q; from Q on,
     * saveCroppedImage uses folderName instead.
     */
    public String saveDir = Environment.getExternalStorageDirectory() + File.separator
            + folderName + File.separator;
    /**
     * Display width in pixels, set in onCreate; it sizes the square frame, color backgrounds and
     * cut-part thumbnails.
     */
    public int screenWidth;
    /**
     * targetWidth and targetHeight are written by computeTargetSize and read by
     * decodeRotatedBitmap, so computeTargetSize must run first for the same file.
     */
    public int targetWidth;
    public int targetHeight;
    /**
     * Longest side allowed for a picked background and the side of a theme background; onCreate
     * sets it to the display width.
     */
    public int targetSize;
    /**
     * Set to -1 when the color-picker entry of the background gallery is tapped.
     */
    public int selectedBackgroundIndex = -1;
    /**
     * canvasWidth and canvasHeight are both written in addClipArt from one widthPixels value.
     */
    public int canvasHeight;
    public int canvasWidth;
    /**
     * Cleared when the color-picker entry of the background gallery is chosen.
     */
    public boolean bgPending = true;
    /**
     * Becomes true once any background (color, theme or picked image) is shown; Paste_onClick and
     * the done button refuse to continue while it is false.
     */
    public boolean backgroundSet = false;
    public RelativeLayout rootLayout;
    public RelativeLayout cutLayout;
    public ImageView backgroundImage;
    public SharedPreferences userPrefs;
    /**
     * Uri of the last saved composition, set by saveCroppedImage and sent as the data of the
     * Photoshare intent; it keeps its earlier value, null at first, when a save below Q produces
     * no file.
     */
    public Uri shareUri = null;
    public NativeAd nativeAd;
    public LinearLayout popupButtonLayout, popupContainer;
    public Animation scaleAnimation;
    public ImageView popupImageView;
    /**
     * nativeAdLoaded turns true once a native ad arrives and lets the popup show it;
     * interactionLocked is true while the popup container is open and makes the galleries, the
     * frame, paste and done ignore input.
     */
    public boolean nativeAdLoaded, interactionLocked;
    /**
     * Interstitials for the done flow and the back flow; each field is cleared when its ad is
     * dismissed, fails to show or fails to load, so a non-null value means a loaded ad not yet
     * used.
     */
    public InterstitialAd interstitialAdDone, interstitialAdBack;
    public ProgressDialog progressDialog;
    /**
     * Request code for the Photoshare activity; when its result returns, onActivityResult may load
     * a new done interstitial.
     */
    public int interAdRequestCode = 700;
    /**
     * Local version number read from the "user" preferences under fbhealthwVersion; onCreate and
     * fetchServerConfig compare it with the stored server version.
     */
    public int healthVersion;
    public Dialog loadingDialog;
    /**
     * Gates the image picker for background position 1; request 291 in onActivityResult sets it
     * back to true.
     */
    public Boolean canPick = true;

    public ImagePickerHelper imagePicker;
    public List<AppItem> serverItems;
    public PrefsHelper appHelper;
    public Context appContext;
    /**
     * Debounce flag for the done button: set on a click and cleared by a Runnable posted 1000 ms
     * later, so taps in between are dropped.
     */
    public Boolean clickLocked = false;
    public SharedPreferences defaultPrefs;
    /**
     * Thumbnails for ThemeAdapter; position 0 is the color-picker entry and position 1 the
     * gallery-pick entry.
     */
    public int[] themeResIds;
    /**
     * Full-size backgrounds matched to themeResIds by index; both arrays hold 29 entries, so any
     * ThemeAdapter position indexes both. Positions 0 and 1 are handled before loadThemeBitmap is
     * called, so those entries are not decoded by the gallery listener.
     */
    public int[] bigThemeResIds;
    public String imagePath;
    /**
     * ARGB color preselected in the color picker, starting as opaque yellow and replaced by every
     * confirmed choice.
     */
    public int pickedColor = 0xFFFFFF00;

    /**
     * Only fills in values; the views, preferences and ad objects are set later in onCreate, so
     * nothing besides these fields is ready before it runs.
     */
    public CropActivity() {
        this.cutPartPaths = new ArrayList();
        this.backgroundSet = false;
        this.canPick = true;

        this.themeResIds = new int[]{R.drawable.color_pickerbg, R.drawable.gallerybg, R.drawable.themes1, R.drawable.themes2, R.drawable.themes3, R.drawable.themes4, R.drawable.themes5, R.drawable.themes6, R.drawable.themes7, R.drawable.themes8, R.drawable.themes9, R.drawable.themes10, R.drawable.themes11, R.drawable.themes12, R.drawable.themes13, R.drawable.themes14, R.drawable.themes15, R.drawable.themes16, R.drawable.themes17, R.drawable.themes18, R.drawable.themes19, R.drawable.themes20, R.drawable.themes21, R.drawable.themes22, R.drawable.themes23, R.drawable.themes24, R.drawable.themes25, R.drawable.themes26, R.drawable.themes27};
        this.bigThemeResIds = new int[]{R.drawable.ic_launcher, R.drawable.ic_launcher, R.drawable.theam_big1, R.drawable.theam_big2, R.drawable.theam_big3, R.drawable.theam_big4, R.drawable.theam_big5, R.drawable.theam_big6, R.drawable.theam_big7, R.drawable.theam_big8, R.drawable.theam_big9, R.drawable.theam_big10, R.drawable.theam_big11, R.drawable.theam_big12, R.drawable.theam_big13, R.drawable.theam_big14, R.drawable.theam_big15, R.drawable.theam_big16, R.drawable.theam_big17, R.drawable.theam_big18, R.drawable.theam_big19, R.drawable.theam_big20, R.drawable.theam_big21, R.drawable.theam_big22, R.drawable.theam_big23, R.drawable.theam_big24, R.drawable.theam_big25, R.drawable.theam_big26, R.drawable.theam_big27};
        this.interactionLocked = false;
    }

    /**
     * This and the two helpers below are only posted by loadImage through runOnUiThread.
     */
    private void showImageNotFoundToast() {
        Toast.makeText(getApplicationContext(), "image path not found..", Toast.LENGTH_SHORT).show();
    }

    private void showSelectedImage() {
        showBackgroundImage(imagePath);
    }
    private void showUnsupportedFormatToast() {
        Toast.makeText(appContext, "Image format not supported..", Toast.LENGTH_SHORT).show();
    }
    /**
     * Click handler for the background button; it ignores taps while the ad popup is open,
     * reattaches the theme adapter and shows the theme gallery in place of the cut-parts gallery.
     */
    public void Background_onClick(View view) {

        if (this.interactionLocked) {
            return;
        }

        this.backgroundGallery.setAdapter(this.backgroundAdapter);
        this.backgroundGallery.setVisibility(View.VISIBLE);
        this.cutPartsGallery.setVisibility(View.GONE);
    }

    /**
     * Copies the stream behind uri into temps.jpg under the app files directory, or under the
     * subdirectory dirName when it is not empty, and returns that file's path. Every call
     * overwrites the same file, so only the latest copy survives. mkdir makes just one level,
     * which is enough because getFilesDir already exists.
     */
    public final String copyUriToFile(Uri uri, String dirName) {
        File destinationFile;
        if (!dirName.equals("")) {
            File directory = new File(getFilesDir() + "/" + dirName);
            if (!directory.exists()) {
                directory.mkdir();
            }
            destinationFile = new File(getFilesDir() + "/" + dirName + "/temps.jpg");
        } else {
            destinationFile = new File(getFilesDir() + "/temps.jpg");
        }

        // Bytes are moved in 1024-byte chunks until read returns -1; both streams close through
        // try-with-resources before the path is returned.
        try (InputStream in = getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(destinationFile)) {
            byte[] buf = new byte[1024];
            while (true) {
                int len = in.read(buf);
                if (len != -1) {
                    out.write(buf, 0, len);
                } else {
                    return destinationFile.getPath();
                }
            }
        } catch (Exception e) {
            // The error is logged and the same path is still returned, so the caller learns of a
            // failed copy only when it reads the file.
            Log.e("Exception", e.getMessage());
            return destinationFile.getPath();
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap of the given size filled with color.
     */
    public final Bitmap createColorBitmap(int color, int width, int height) {
        // Callers pass screenWidth for both sides, giving a square the size of the frame.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas();
        c.setBitmap(bitmap);
        c.drawColor(color);
        return bitmap;
    }

    /**
     * The empty-list check comes first, so with no cut parts the toast reports that even when no
     * background is set.
     */
    public void Paste_onClick(View v) {
        if (this.interactionLocked) return;
        if (cutPartPaths.size() == 0) {
            Toast.makeText(getApplicationContext(), "No cut parts to paste", Toast.LENGTH_SHORT).show();
        } else if (backgroundSet) {
            backgroundGallery.setVisibility(View.GONE);
            cutPartsGallery.setAdapter(cutPartsAdapter);
            cutPartsGallery.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(getApplicationContext(), "Add background first ",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the MediaStore Files row whose _data column matches the file. The canonical path is
     * tried first; only when that deletes nothing and the absolute path differs, as with a path
     * through a symbolic link, is a second delete run with the absolute path. If getCanonicalPath
     * throws, both attempts would use the same string, so the second is skipped.
     */
    @SuppressLint("NewApi")
    public void deleteFromMediaStore(ContentResolver contentResolver, File file) {
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
        }
        Uri uri = MediaStore.Files.getContentUri("external");
        if (contentResolver.delete(uri, "_data=?", new String[]{canonicalPath}) == 0) {
            String absolutePath = file.getAbsolutePath();
            if (!absolutePath.equals(canonicalPath)) {
                contentResolver.delete(uri, "_data=?", new String[]{absolutePath});
            }
        }
    }

    /**
     * Called by InterstitiaAdBackUp when its backup ad closes; the loading dialog is dismissed
     * before finish so it does not outlive the activity window.
     */
    @Override
    public void onBackupAdClosed() {
        dismissLoadingDialog();
        finish();
    }

    /**
     * Only direct children of croppedImageLayout are checked, so ClipArt views nested deeper are
     * not deselected.
     */
    public void deselectAllClipArts() {
        for (int i = 0; i < this.croppedImageLayout.getChildCount(); i += 1) {
            if (this.croppedImageLayout.getChildAt(i) instanceof ClipArt) {
                ((ClipArt) this.croppedImageLayout.getChildAt(i)).deselect();
            }
        }
    }
   /**
    * Does nothing when no loading dialog was ever created or it is already hidden, so ad callbacks
    * can call it more than once.
    */
   public void dismissLoadingDialog() {
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
    }

    /**
     * Adds a new ClipArt holding clipArtBitmap to the frame. The ClipArt receives the full display
     * size, including system bars: from API 17 through getRealMetrics, and before that through the
     * hidden getRawWidth and getRawHeight methods called by reflection. If the reflection fails,
     * both sizes stay 0. Every existing ClipArt is deselected first, and the clipArt field then
     * points to the newest one, which fitBitmap and the popup code use.
     */
    @SuppressLint("NewApi")
    public void addClipArt(Context appContext, Bitmap clipArtBitmap) {
        int realWidth = 0;
        int realHeight = 0;
        deselectAllClipArts();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        this.canvasWidth = displayMetrics.widthPixels;
        this.canvasHeight = displayMetrics.widthPixels;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealMetrics(displayMetrics);
                realHeight = displayMetrics.heightPixels;
                realWidth = displayMetrics.widthPixels;
            } else {
                // Before API 17 the raw display size is only reachable through hidden Display methods
                Method getRawHeight = Display.class.getMethod("getRawHeight", new Class[0]);
                Method getRawWidth = Display.class.getMethod("getRawWidth", new Class[0]);
                try {
                    realWidth = ((Integer) getRawWidth.invoke(display, new Object[0])).intValue();
                    realHeight = ((Integer) getRawHeight.invoke(display, new Object[0])).intValue();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e2) {
                    e2.printStackTrace();
                } catch (InvocationTargetException e3) {
                    e3.printStackTrace();
                }
            }
        } catch (NoSuchMethodException e4) {
            e4.printStackTrace();
        }
        // The ClipArt is built before being added, with the sizes found above; when every lookup
        // failed it gets 0 by 0.
        this.clipArt = new ClipArt(appContext, clipArtBitmap, realWidth, realHeight);
        this.croppedImageLayout.addView(this.clipArt);
        this.croppedImageLayout.setForegroundGravity(Gravity.CENTER);
        this.clipArt.setId(this.nextViewId);
        this.nextViewId++;
        // Clicking any ClipArt deselects every ClipArt in the frame, including itself.
        this.clipArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropActivity.this.deselectAllClipArts();
            }
        });
    }

    /**
     * Serves the cut-part files in cutPartPaths to the cut-parts gallery; getCount reads the list
     * live, so entries added later show after the adapter is set again.
     */
    public class CutPartsAdapter extends BaseAdapter {
        public Context context;

        public CutPartsAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return CropActivity.this.cutPartPaths.size();
        }

        @Override
        public Object getItem(int position) {
            return Integer.valueOf(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is made on every call and convertView is ignored, so each visible
            // item decodes its file again.
            ImageView i = new ImageView(this.context);
            try {
                // Each thumbnail is a square of a tenth of the screen width, for example 108 by
                // 108 on a 1080-pixel display. A file that cannot be decoded makes decodeFile
                // return null, and the NullPointerException below leaves an empty ImageView in its
                // place.
                i.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(cutPartPaths.get(position)), screenWidth / 10, screenWidth / 10, true));
                i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                i.setAdjustViewBounds(true);
                i.setPadding(5, 5, 5, 5);
                i.setBackgroundColor(Color.TRANSPARENT);
            } catch (OutOfMemoryError e) {
            } catch (NullPointerException e2) {
            }
            return i;
        }
    }

    /**
     * Serves themeResIds to the background gallery; positions here are the same positions the
     * gallery listener in onCreate receives.
     */
    public class ThemeAdapter extends BaseAdapter {
        public int backgroundResId;
        public Context context;

        public ThemeAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return CropActivity.this.themeResIds.length;
        }

        @Override
        public Object getItem(int position) {
            return Integer.valueOf(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView i = new ImageView(this.context);
            i.setImageResource(CropActivity.this.themeResIds[position]);
            i.setScaleType(ImageView.ScaleType.CENTER);
            i.setPadding(10, 10, 10, 10);
            // With backgroundResId at its default 0, setBackgroundResource(0) leaves the item with
            // no background.
            i.setBackgroundResource(this.backgroundResId);
            return i;
        }
    }
    /**
     * Requests the health data asynchronously through Retrofit; the callback saves the item list
     * as JSON under json_stringphotoapp in the "user" preferences. The stored server version is
     * written with the local version only when the server's version is not above it: with server 3
     * and local 5, 5 is stored, and the next onCreate (5 is not 0 and not below 5) skips the
     * fetch. With server 7 and local 5 nothing is stored, so a later onCreate may fetch again.
     */
    public final void fetchServerConfig() {
        ApiClient.getPromoApi().getHealth().enqueue(new Callback<HealthResponse>() {
            @Override
            public void onResponse(Call<HealthResponse> call, Response<HealthResponse> response) {
                if (response.isSuccessful()) {
                    // Items are cached as JSON in the "user" preferences only when isSuccessful() is true;
                    // the failure callback does nothing.
                    CropActivity.this.serverItems = response.body().getItemArray();
                    int serverVersionHealth = response.body().getVersionHealth();
                   String jsonList = new Gson().toJson(CropActivity.this.serverItems);
                    SharedPreferences prefs = CropActivity.this.appContext.getSharedPreferences("user", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("json_stringphotoapp", jsonList);
                    // The local version is read again here rather than taken from onCreate, and is
                    // kept in healthVersion.
                    CropActivity.this.healthVersion = prefs.getInt("fbhealthwVersion", 0);
                    if (serverVersionHealth <= CropActivity.this.healthVersion) {
                        editor.putInt("server_version_healthw", CropActivity.this.healthVersion);
                    }
                    // commit writes the JSON and any version change together and synchronously.
                    editor.commit();
                }
            }

            @Override
            public void onFailure(Call<HealthResponse> call, Throwable t) {
            }
        });
    }
    /**
     * Reads only the image bounds and scales them so the longer side equals targetSize while
     * keeping the aspect ratio. A 4000 by 3000 image with targetSize 1080 has ratio 1.333 and
     * gives 1080 by 810; a 3000 by 4000 image gives 810 by 1080. A square image takes the else
     * branch and becomes targetSize by targetSize.
     */
    public final void computeTargetSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        float scale = ((float) options.outWidth) / ((float) options.outHeight);
        float scaledW;
        float scaledH;
        if (scale > 1.0f) {
            scaledW = this.targetSize;
            scaledH = scaledW / scale;
        } else {
            scaledH = this.targetSize;
            scaledW = scale * scaledH;
        }
        // Casting truncates, so 810.5 would become 810.
        this.targetWidth = (int) scaledW;
        this.targetHeight = (int) scaledH;
    }

    /**
     * Writes bitmap as filename.png into the cut-parts folder on an AsyncTask, so the UI thread
     * does not wait for compression. From Android Q the folder is in the app cache directory,
     * below Q on external storage; missing folders are created first. PNG is lossless, so the
     * quality argument has no effect on the output.
     */
    public void saveCutPartPng(final String filename, final int quality, final Bitmap bitmap) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            public Boolean doInBackground(Void... unused) {
                String path;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    path = CropActivity.this.appContext.getCacheDir() + "/CutPaste/CutPics/";
                } else {
                    path = Environment.getExternalStorageDirectory().toString() + "/CUTPASTE/CutPics/";
                }
                File file = new File(path);
                if (!file.exists()) {
                    file.mkdirs();
                }

                try {
                    File fileName = new File(path, filename + ".png");


                    FileOutputStream out = new FileOutputStream(fileName);
                    BufferedOutputStream bos = new BufferedOutputStream(out);
                    try {
                        // The finally block closes the buffered stream, which also closes the
                        // FileOutputStream, even when compress or flush throws.
                        bitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
                        bos.flush();
                    } finally {
                        bos.close();
                    }

                    // The media scanner is told about the new file; this runs only after a
                    // successful write.
                    MediaScannerConnection.scanFile(CropActivity.this.appContext, new String[]{fileName.toString()}, null, null);
                    return Boolean.valueOf(true);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                return Boolean.valueOf(false);
            }

            @Override
            public void onPostExecute(Boolean result) {
                // The result is read but not acted on, so a failed save shows nothing to the user.
                result.booleanValue();
            }
        }.execute(new Void[0]);
    }

    /**
     * Appends the absolute path of every entry in the cut-parts folder to cutPartPaths, in the
     * order listFiles returns, without clearing the list first. From Android Q the cache-directory
     * folder is used, otherwise the folder on external storage; when the folder does not exist,
     * nothing is added and cutPartFiles stays null. onCreate calls this before starting the
     * asynchronous saveCutPartPng, so the image opened now is not in this session's list.
     */
    public void loadCutPartFiles() {
        int i = 0;
        File f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            f = new File(this.appContext.getCacheDir() + "/CutPaste/CutPics/");
            if (f.isDirectory()) {
                this.cutPartFiles = f.listFiles();
                while (i < this.cutPartFiles.length) {
                    this.cutPartPaths.add(this.cutPartFiles[i].getAbsolutePath());
                    i++;
                }
            }
        } else {
            f = new File(Environment.getExternalStorageDirectory(), "/CutPaste/CutPics/");
            if (f.isDirectory()) {
                this.cutPartFiles = f.listFiles();
                while (i < this.cutPartFiles.length) {
                    this.cutPartPaths.add(this.cutPartFiles[i].getAbsolutePath());
                    i++;
                }
            }
            return;
        }
        return;
    }

    /**
     * Turns the EXIF orientation tag into a clockwise rotation in degrees: 90, 180 or 270 for the
     * matching tags, and 0 for normal, mirrored or missing tags and when the file cannot be read.
     */
    public final float readExifRotation(String path) {
        float rotation = 0.0f;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90.0f;
                return rotation;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180.0f;
                return rotation;
            } else if (orientation != ExifInterface.ORIENTATION_ROTATE_270) {
                return rotation;
            } else {
                rotation = 270.0f;
                return rotation;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return rotation;
        }
    }

    /**
     * Decodes a file at full size as ARGB_8888 in two passes. The first pass reads only the bounds
     * and returns null when the file cannot be opened; the second decodes pixels with dithering
     * and density scaling off. The result is copied so that the returned bitmap is mutable.
     */
    public final Bitmap decodeArgbBitmap ( String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
            return null;
        } catch (Exception e3) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap output;
        try (FileInputStream in = new FileInputStream(path)) {
            output = BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return output.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Decodes a file near targetWidth by targetHeight and rotates it, so computeTargetSize must
     * have run for the same path. The sample size doubles while half the width still exceeds the
     * requested width: a 4000 by 3000 file with 1080 by 810 requested stops at sample 2 (2000 by
     * 1500), and the matrix then scales by 0.54 on both axes. Rotation is applied after scaling,
     * so for 90 or 270 degrees the returned bitmap has width and height swapped. Any IOException
     * returns null.
     */
    public final Bitmap decodeRotatedBitmap ( String path,  float rotation) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(path)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int width = options.outWidth;
            int height = options.outHeight;
            int requestedW = this.targetWidth;
            int requestedH = this.targetHeight;
            int scale = 1;
            // width and height are halved here so the matrix scales from the size the sampled
            // decode produces.
            while (width / 2 > requestedW) {
                width /= 2;
                height /= 2;
                scale *= 2;
            }

            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = scale;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap input;
            try (FileInputStream in = new FileInputStream(path)) {
                input = BitmapFactory.decodeStream(in, null, options);
            }

            Matrix resize = new Matrix();
            resize.postScale(((float) requestedW) / ((float) width), ((float) requestedH) / ((float) height));
            resize.postRotate(rotation);

            return Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), resize, true);
        } catch (IOException e) {
            return null;
        }
    }
	/**
	 * ImagePickCallback failure path: closes the download dialog opened in onActivityResult and
	 * shows the picker's reason.
	 */
	@Override
	public void onError(String reason) {
		dismissProgressDialog();
		Toast.makeText(this,reason, Toast.LENGTH_LONG).show();
	}

	/**
	 * Uses only the first chosen image. From Android Q its content Uri is copied to
	 * ImagePicScope/temps.jpg in private storage and that copy is loaded; below Q the picker's
	 * original path is used directly. An empty list throws in images.get(0), which the outer catch
	 * turns into a toast.
	 */
	@Override
	public void onImagesChosen(List<ChosenImage> images) {
		progressDialog.dismiss();
		Uri u = null;
		try {
			ChosenImage image = images.get(0);
			u = Uri.parse(image.getQueryUri());
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					imagePath = copyUriToFile(u, "ImagePicScope");
				} else {
					imagePath = images.get(0).getOriginalPath();
				}
				loadImage(imagePath);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "Unsupported file.", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e22) {
			progressDialog.dismiss();
			Toast.makeText(this,"image format not supported 2", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Scales source toward requestedW by requestedH. The halving loop changes only the divisors,
	 * not the bitmap, so the output can be larger than requested: 800 by 600 asked for 200 by 200
	 * halves once to 400 by 300, giving scales 0.5 and 0.667 and a 400 by 400 result. Width and
	 * height are scaled separately, so the aspect ratio is not kept.
	 */
	public final Bitmap fitBitmap(Bitmap source, int requestedW, int requestedH) {
		int sourceW = source.getWidth();
		int sourceH = source.getHeight();
		while (sourceW / 2 > requestedW) {
			sourceW /= 2;
			sourceH /= 2;
		}
		Matrix resize = new Matrix();
		resize.postScale(((float) requestedW) / ((float) sourceW), ((float) requestedH) / ((float) sourceH));

		Bitmap resized = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), resize, true);
		if (this.interactionLocked) {
			this.clipArt.deselect();
		}
		return resized;
	}
	/**
	 * Opens AmbilWarnaDialog starting at pickedColor. On OK the chosen color fills a screenWidth
	 * square, the frame is resized to that square and backgroundSet becomes true; cancelling
	 * changes nothing.
	 */
	public void showColorPicker (boolean supportsAlpha){
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, pickedColor, supportsAlpha, new AmbilWarnaDialog.OnAmbilWarnaListener() {

			@Override
			public void onOk(AmbilWarnaDialog dialog, int color) {
				pickedColor = color;
				Bitmap bitmap = createColorBitmap(pickedColor, screenWidth, screenWidth);
				if (bitmap != null) {
					ViewGroup.LayoutParams params = croppedImageLayout.getLayoutParams();
					params.height = bitmap.getHeight();
					params.width = bitmap.getWidth();
					croppedImageLayout.setLayoutParams(params);
					backgroundImage.setImageBitmap(bitmap);
					backgroundSet = true;
				}
			}

			@Override
			public void onCancel(AmbilWarnaDialog dialog) {

			}
		});
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The three request checks below are independent, so one call can match more than one of
		// them.
		super.onActivityResult(requestCode, resultCode, intent);
		// A 3111 result shows the download dialog and is then passed to imagePicker, which is
		// rebuilt first if it is null.
		if (resultCode == Activity.RESULT_OK && requestCode == ImagePickerHelper.REQUEST_CODE) {
			if (imagePicker == null) {
				imagePicker = new ImagePickerHelper(this);
				imagePicker.setCallback(this);
			}
			showDownloadDialog();
			imagePicker.submit(intent);
		}
		// Request 291 always leaves canPick true.
		if (requestCode == 291) {
			if (!canPick) {
				canPick = true;
			}
			canPick = true;
		} if (requestCode == interAdRequestCode) {
			// The done interstitial is reloaded after Photoshare returns; this gate is read from
			// the "user" preferences, while onCreate reads the same key from the default
			// preferences.
			if (userPrefs.getString("inter_background_done", "1").equalsIgnoreCase("1")) {
				loadInterstitialAd();
			}
		}
	}

	/**
	 * Back has three parts that all run in one call: leaving (delayed through the back
	 * interstitial or at once through super), closing the ad popup if open, and otherwise deleting
	 * the source image file.
	 */
	@Override
	public void onBackPressed() {
		// The back interstitial schedules finish() one second later, and the popup branch below
		// still runs in the meantime. Without it, super.onBackPressed finishes at once.
		if (defaultPrefs.getString("inter_background_back", "1").equalsIgnoreCase("1")) {
			showInterstitialAndFinish();

		} else {
			super.onBackPressed();
		}
		// When the popup is open, it is closed and cleared, input is unlocked, a new native ad may
		// be requested, and the method returns before the file delete.
		if (popupContainer.getVisibility() == View.VISIBLE) {
			Log.e("TAG", "layoutContainer");
			if (defaultPrefs.getString("native_background", "1").equalsIgnoreCase("1")) {
				loadNativeAd();
			}
			popupContainer.removeAllViews();
			popupContainer.setVisibility(View.GONE);
			interactionLocked = false;
			clipArt.setNativeAdVisibility(interactionLocked);
			return;
		}
		// Removes the file behind the intent Uri: from API 16 through its MediaStore row, below
		// that with File.delete. A null imageUri or any other error is swallowed.
		try {
			File file = new File(imageUri.getPath());
			if (file.exists()) {
				if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
					deleteFromMediaStore(getApplicationContext().getContentResolver(), file);
				} else {
					file.delete();
				}
			}
		} catch (Exception exception) {
		}
	}

      /**
       * Order matters here: the picker and preferences come first, cut-part paths load before the
       * new cut part is saved, and the views must be found before the intent image is decoded and
       * placed. If no usable image comes in, the activity finishes after a toast.
       */
      @Override
      public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cut_activity);
        appContext = this;

        imagePicker = new ImagePickerHelper(this);
        imagePicker.allowMultiple(false);
        imagePicker.setGenerateMetadata(false);
        imagePicker.setCallback(this);
        this.sdkVersion = Build.VERSION.SDK_INT;
        appHelper = new PrefsHelper(appContext);
        // Runs before saveCutPartPng below, so the list holds only the parts saved in earlier
        // sessions.
        loadCutPartFiles();
        userPrefs = appContext.getSharedPreferences("user", Context.MODE_PRIVATE);
        int serverVersion = userPrefs.getInt("server_version_healthw", 0);
        this.healthVersion = userPrefs.getInt("fbhealthwVersion", 0);
        // The health data is fetched when no server version was stored yet or the stored one is
        // below the local version.
        if (serverVersion == 0 || serverVersion < this.healthVersion) {
            fetchServerConfig();
        }
        this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (this.defaultPrefs.getString("inter_background_done", "1").equalsIgnoreCase("1")) {
            loadInterstitialAd();
        }
        if (this.defaultPrefs.getString("inter_background_back", "1").equalsIgnoreCase("1")) {
            loadBackInterstitialAd();
        }
        // A placeholder ClipArt, so code that calls clipArt.deselect or setNativeAdVisibility has
        // an object even before addClipArt runs.
        this.clipArt = new ClipArt(appContext);
        this.backgroundButton = (TextView) findViewById(R.id.background);
        this.pasteButton = (TextView) findViewById(R.id.pastebtn);
        this.cutPartsGallery = (Gallery) findViewById(R.id.cropedimggallery);
        this.croppedImageLayout = (FrameLayout) findViewById(R.id.croppedimagelayout);
        this.rootLayout = (RelativeLayout) findViewById(R.id.rl);
        this.cutLayout = (RelativeLayout) findViewById(R.id.cutLayout);
        this.backgroundGallery = (Gallery) findViewById(R.id.bg_gallery);
        this.doneButton = (ImageView) findViewById(R.id.done);
        this.backgroundImage = (ImageView) findViewById(R.id.bgimage);
        this.rootLayout.setBackgroundColor(Color.TRANSPARENT);
        Intent intent = getIntent();
        try {
            // A missing intent or data Uri throws here, the empty catch swallows it, sourceBitmap
            // stays null and the check further down shows a toast and finishes.
            imageUri = intent.getData();
            String sourcePath = imageUri.getPath();
            if (sourcePath != null) {
                this.sourceBitmap = decodeArgbBitmap(sourcePath);
            } else {
                Toast.makeText(appContext, "Image not supported please try again", Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
        }
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            // If getMetrics throws, metrics keeps its defaults and the widths below are 0.
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        } catch (Exception e2) {
        }
        this.screenWidth = metrics.widthPixels;
        this.targetSize = metrics.widthPixels;
        this.cutPartsGallery.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) this.cutPartsGallery.getLayoutParams();
        // The cut-parts gallery is shifted left by half the screen width, keeping its other
        // margins.
        mlp.setMargins(-(metrics.widthPixels / 2), mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
        this.cutPartsAdapter = new CutPartsAdapter(this);
        this.backgroundAdapter = new ThemeAdapter(this);

        // The frame becomes a square of the display width and the decoded image becomes the first
        // ClipArt.
        if (this.sourceBitmap != null) {
            ViewGroup.LayoutParams params = this.croppedImageLayout.getLayoutParams();
            params.height = metrics.widthPixels;
            params.width = metrics.widthPixels;
            this.croppedImageLayout.setLayoutParams(params);
            addClipArt(getApplicationContext(), this.sourceBitmap);
        } else {
            Toast.makeText(appContext, "Image not supported please try again,...", Toast.LENGTH_SHORT).show();
            finish();
        }
        if (sourceBitmap != null) {
            // The name is the current time in whole seconds, so two saves within the same second
            // write to the same file.
            saveCutPartPng("" + (System.currentTimeMillis() / 1000), 100, sourceBitmap);
        }
        // Background gallery taps; ignored while the ad popup is open, and each tap hides the
        // cut-parts gallery first.
        this.backgroundGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                if (CropActivity.this.interactionLocked) {
                    return;
                }
                CropActivity.this.cutPartsGallery.setVisibility(View.GONE);
                Bitmap bitmap = null;
                // Position 0 opens the color picker, position 1 hands off to imagePicker when
                // canPick, and any other position loads the matching big theme.
                if (position == 0) {
                    CropActivity.this.selectedBackgroundIndex = -1;
                    CropActivity.this.showColorPicker(false);
                    CropActivity.this.bgPending = false;
                } else if (position == 1) {
                    // fullScreenAdShowing is raised before the hand-off, whether or not canPick
                    // lets it proceed.
                    CutPasteApplication.fullScreenAdShowing = true;
                    if (canPick) {
                        imagePicker.pickImage();
                        return;
                    }
                    return;
                } else {
                    try {
                        // An OutOfMemoryError gives a toast, any other exception is ignored;
                        // either way bitmap stays null and the return below leaves the background
                        // unchanged.
                        bitmap = loadThemeBitmap(position);
                    } catch (Exception e) {
                    } catch (OutOfMemoryError e2) {
                        Toast.makeText(CropActivity.this.getApplicationContext(), "Insufficient memory space.", Toast.LENGTH_SHORT).show();
                    }
                    if (bitmap == null) return;
                    // The frame takes the theme bitmap's size, which loadThemeBitmap makes
                    // targetSize on each side.
                    ViewGroup.LayoutParams params = croppedImageLayout.getLayoutParams();
                    params.height = bitmap.getHeight();
                    params.width = bitmap.getWidth();
                    croppedImageLayout.setLayoutParams(params);
                    backgroundImage.setImageBitmap(bitmap);
                    backgroundSet = true;
                }
            }

        });
        // Cut-part taps decode the chosen file, shrink it with fitBitmap to about 200 pixels and
        // add it as a new ClipArt over the background.
        this.cutPartsGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                if (CropActivity.this.interactionLocked) {
                    return;
                }
                try {
                    Bitmap cutpart = BitmapFactory.decodeFile(String.valueOf(cutPartPaths.get(position)));

                    cutpart = fitBitmap(cutpart, 200, 200);

                    croppedImageLayout.refreshDrawableState();
                    addClipArt(getApplicationContext(), cutpart);
                } catch (OutOfMemoryError e) {
                    Toast.makeText(CropActivity.this.getApplicationContext(), "Insufficient memory space", Toast.LENGTH_SHORT).show();
                    // After an OutOfMemoryError the tap is dropped and garbage collection is
                    // requested before the user tries again.
                    System.gc();
                    Runtime.getRuntime().gc();
                }
            }
        });
        // Tapping empty frame space deselects every ClipArt unless the popup is open.
        this.croppedImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CropActivity.this.interactionLocked) {
                    return;
                }
                CropActivity.this.deselectAllClipArts();
            }
        });
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (clickLocked) {
                    return;
                }
                // The debounce starts before the popup and background checks, so even a refused
                // tap blocks further taps for one second.
                clickLocked = true;
                v.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        clickLocked = false;
                    }
                }, 1000);
                if (CropActivity.this.interactionLocked) {
                    return;
                }
                if (backgroundSet) {
                    CropActivity.this.backgroundGallery.setVisibility(View.GONE);
                    CropActivity.this.cutPartsGallery.setVisibility(View.GONE);
                    // ClipArts are deselected and both galleries hidden before the capture, so
                    // selection handles and galleries are not part of the saved image.
                    CropActivity.this.deselectAllClipArts();
                    CropActivity.this.rootLayout.setDrawingCacheEnabled(true);
                    // The drawing cache of the root layout is the composed picture;
                    // saveCroppedImage writes it and sets shareUri.
                    CropActivity.this.saveCroppedImage(CropActivity.this.saveDir, CropActivity.this.rootLayout.getDrawingCache());
                    // When inter_background_done is not "1", the share screen opens at once,
                    // with no loading dialog and no interstitial.
                    if (CropActivity.this.defaultPrefs.getString("inter_background_done", "1").equalsIgnoreCase("1")) {
                        CropActivity.this.showLoadingDialog();
                        // After two seconds Photoshare starts first, and the ad is then shown over
                        // it: the done interstitial if loaded, else the base class's backup ad,
                        // else the dialog is simply dismissed.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(CropActivity.this, Photoshare.class);
                                intent.setData(CropActivity.this.shareUri);
                                intent.putExtra("NativeAdId", "YOUR_SHARE_NATIVE_AD_UNIT_ID");
                                CropActivity.this.startActivityForResult(intent, CropActivity.this.interAdRequestCode);
                                if (CropActivity.this.interstitialAdDone != null) {
                                    CropActivity.this.interstitialAdDone.show(CropActivity.this);
                                } else if (CropActivity.this.getInterstitialAd() != null) {
                                    CropActivity.this.showAd();
                                } else {
                                    CropActivity.this.dismissLoadingDialog();
                                }

                            }
                        }, 2000);

                    } else {
                        Intent intent = new Intent(CropActivity.this, Photoshare.class);
                        intent.setData(CropActivity.this.shareUri);
                        intent.putExtra("NativeAdId", "YOUR_SHARE_NATIVE_AD_UNIT_ID");
                        CropActivity.this.startActivityForResult(intent, CropActivity.this.interAdRequestCode);
                    }
                    return;
                }
                Toast.makeText(CropActivity.this.getApplicationContext(), "Add background to paste", Toast.LENGTH_SHORT).show();
            }
        });
        // Returning true consumes every touch on the background gallery while the popup is open,
        // so it cannot scroll.
        this.backgroundGallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (CropActivity.this.interactionLocked) {
                    return true;
                }
                return false;
            }
        });
        this.popupButtonLayout = (LinearLayout) findViewById(R.id.popupButton1);
        this.popupContainer = (LinearLayout) findViewById(R.id.layoutContainer1);
        this.scaleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale);
        this.popupImageView = (ImageView) findViewById(R.id.popUpImageView1);
        // The popup icon is sized as a square from the width of the cut drawable.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cut);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.width = bitmap.getWidth();
        param.height = bitmap.getWidth();
        this.popupImageView.setLayoutParams(param);
        this.popupContainer.setVisibility(View.INVISIBLE);
        // Opening the popup stops the pulsing button, hides and disables it, shows the container
        // and locks input; the ad view is built only if a native ad has already loaded.
        this.popupButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropActivity.this.scaleAnimation.cancel();
                CropActivity.this.scaleAnimation.reset();
                CropActivity.this.popupButtonLayout.clearAnimation();
                CropActivity.this.popupButtonLayout.setVisibility(View.GONE);
                CropActivity.this.popupButtonLayout.setEnabled(false);
                CropActivity.this.popupContainer.setVisibility(View.VISIBLE);
                CropActivity.this.interactionLocked = true;
                CropActivity.this.clipArt.setNativeAdVisibility(CropActivity.this.interactionLocked);
                if (CropActivity.this.popupContainer.getVisibility() == View.VISIBLE && CropActivity.this.nativeAdLoaded) {
                    CropActivity.this.clipArt.deselect();
                    CropActivity.this.clipArt.setNativeAdVisibility(CropActivity.this.interactionLocked);
                    // A fresh ad view is inflated on every opening and replaces any earlier one in
                    // the container.
                    NativeAdView adView = (NativeAdView) CropActivity.this.getLayoutInflater().inflate(R.layout.ad_unified, null);
                    CropActivity.this.populateNativeAdView(CropActivity.this.nativeAd, adView);
                    CropActivity.this.popupContainer.removeAllViews();
                    CropActivity.this.popupContainer.addView(adView);
                }
            }
        });
        // The popup button keeps pulsing until it is clicked.
        this.scaleAnimation.setRepeatCount(Animation.INFINITE);
        // The native ad request is last, after the popup views and animation it uses are set up.
        if (this.defaultPrefs.getString("native_background", "1").equalsIgnoreCase("1")) {
            loadNativeAd();

        }
    }

    /**
     * Detaches the view tree and recycles the source bitmap so its pixels are freed at once; the
     * native ad, if any, is destroyed last.
     */
    @Override
	public void onDestroy() {
		super.onDestroy();
		try {
			View root = findViewById(R.id.cutLayout);
			recycleViewTree(root);
			System.gc();
		} catch (Exception e) {}

		if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
			sourceBitmap.recycle();
			sourceBitmap = null;
			System.gc();
		}
		if (nativeAd != null) nativeAd.destroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}


    /**
     * Saves the composed bitmap and records its Uri in shareUri. From Android Q BitmapSaver writes
     * it to the gallery under folderName with a random UUID name; below Q it writes at quality 100
     * into path and the Uri is taken from the resulting file. When that file does not exist the
     * method returns early and destroyDrawingCache is skipped.
     */
    public final void saveCroppedImage(String path, Bitmap bitmap) {
        BitmapSaver bitmapSaver = new BitmapSaver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.shareUri = bitmapSaver.saveBitmapToGallery(appContext, folderName, bitmap, UUID.randomUUID().toString());
        } else {
            String savedPath = bitmapSaver.saveBitmap(appContext, path, 100, bitmap);
            File file = new File(savedPath);
            if (!file.exists()) {
                return;
            }
            this.shareUri = Uri.fromFile(file);
        }

        rootLayout.destroyDrawingCache();
    }

    /**
     * Also swallows the NullPointerException thrown when no download dialog was ever shown.
     */
    public final void dismissProgressDialog() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new, non-cancelable dialog on every call and stores it in progressDialog, which
     * onImagesChosen and onError later dismiss.
     */
    public final void showDownloadDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Downloading file");
        progressDialog.setMessage("please wait.");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * A full-screen dialog with a transparent window shown while an interstitial is prepared;
     * unlike the download dialog, the user can cancel it with back.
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
        TextView textloading = (TextView) loadingDialog.findViewById(R.id.textloading);
        textloading.setText("Loading ad");
        loadingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    /**
     * Walks the tree depth-first, clearing each background drawable's callback so it no longer
     * points at its view, and removes a group's children only after recursing into them.
     */
    public final void recycleViewTree(View v) {
        final Drawable d = v.getBackground();
        if (d != null) {
            d.setCallback(null);
        }
        if (v instanceof ViewGroup) {
            final ViewGroup g = (ViewGroup) v;
            for (int i = 0, size = g.getChildCount(); i < size; i++) {
                recycleViewTree(g.getChildAt(i));
            }
            g.removeAllViews();
        }
    }

    /**
     * Decodes only the bounds and reports false when both sizes are 0; a file that cannot be
     * opened leaves the options at their defaults of 0, so it also counts as invalid.
     */
    public final boolean isValidImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try (FileInputStream is = new FileInputStream(path)) {
            BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e1) {

            e1.printStackTrace();
        }

        if (options.outWidth == 0 && options.outHeight == 0)
            return false;

        return true;
    }

    /**
     * The check reads the imagePath field rather than path; onImagesChosen sets imagePath to the
     * same value just before calling. The results go through runOnUiThread, which runs them at
     * once when already on the UI thread.
     */
    public final void loadImage(String path) {
        if (path != null) {

            if (!isValidImage(imagePath)) {
                runOnUiThread(() -> {
                    showImageNotFoundToast();
                });
                return;
            }
            runOnUiThread(() -> {
                showSelectedImage();
            });
            return;

        } else {
            runOnUiThread(() -> {
                showUnsupportedFormatToast();
            });
            return;
        }

    }

    /**
     * Steps run in a fixed order: read the EXIF rotation, compute the target size, then decode,
     * because decodeRotatedBitmap reads the size computeTargetSize writes. A null decode result
     * throws at getHeight, and the catch turns it into a toast.
     */
    public final void showBackgroundImage(String path) {
        try {
            float rotation = readExifRotation(path);
            computeTargetSize(path);

            Bitmap originalImage = decodeRotatedBitmap(path, rotation);
            backgroundImage.setImageBitmap(originalImage);
            backgroundSet = true;

            ViewGroup.LayoutParams params = croppedImageLayout.getLayoutParams();
            params.height = originalImage.getHeight();
            params.width = originalImage.getWidth();
        } catch (Exception e) {
            Toast.makeText(this, "image path not found..", Toast.LENGTH_SHORT).show();
        }

    }

	/**
	 * Decodes a full-size theme and scales it to targetSize on both sides. A 2160 by 2160 resource
	 * with targetSize 1080 does not halve (1080 is not above 1080) and is scaled by 0.5 to 1080 by
	 * 1080. decodeResource applies density scaling, so the decoded size depends on the device.
	 */
	public final Bitmap loadThemeBitmap(int position) {
		Bitmap decoded = BitmapFactory.decodeResource(getResources(), this.bigThemeResIds[position]);
		int sourceW = decoded.getWidth();
		int sourceH = decoded.getHeight();
		int size = this.targetSize;
		while (sourceW / 2 > size) {
			sourceW /= 2;
			sourceH /= 2;
		}

		Matrix resize = new Matrix();
		resize.postScale(((float) size) / ((float) sourceW), ((float) size) / ((float) sourceH));

		return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), resize, true);

	}

    /**
     * Loads the back interstitial into interstitialAdBack. Paid events go to Adjust in currency
     * units, the micros divided by a million (1500000 micros is 1.5), and to the helper's logs.
     * Dismissal and show failure clear the field and the shared full-screen flag; a load failure
     * clears the field and starts the base class's backup load instead.
     */
    public final void loadBackInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        Log.e("TAG", "setadmobsads");
        InterstitialAd.load(this, "YOUR_BACK_INTERSTITIAL_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        CropActivity.this.interstitialAdBack = interstitialAd;
                        Log.e("TAG", "original onAdLoaded");
                        interstitialAdBack.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {
                                AdjustAdRevenue adRevenue = new AdjustAdRevenue("admob_sdk");
                                adRevenue.setRevenue(adValue.getValueMicros() / 1000000.0, adValue.getCurrencyCode());
                                Adjust.trackAdRevenue(adRevenue);

                                appHelper.logPaidEvent(adValue, "YOUR_BACK_INTERSTITIAL_AD_UNIT_ID");
                                appHelper.recordAdValue(adValue);
                            }
                        });
                        interstitialAdBack.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                CutPasteApplication.fullScreenAdShowing = false;
                                CropActivity.this.interstitialAdBack = null;
                                CropActivity.this.dismissLoadingDialog();

                                Log.e("TAG", "original onAdDismissedFullScreenContent");

                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                CutPasteApplication.fullScreenAdShowing = false;
                                CropActivity.this.dismissLoadingDialog();
                                CropActivity.this.interstitialAdBack = null;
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
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        CutPasteApplication.fullScreenAdShowing = false;
                        Log.e("TAG", "original onAdFailedToLoad");
                        Log.e("TAG", loadAdError.getMessage());
                        CropActivity.this.interstitialAdBack = null;
                        loadAd2(AppConstants.nativeAdUnit);

                    }
                });
    }

    /**
     * Same flow as loadBackInterstitialAd for the done interstitial, stored in interstitialAdDone
     * and shown from the done button after Photoshare starts.
     */
    public final void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        Log.e("TAG", "setadmobsads");
        InterstitialAd.load(this, "YOUR_DONE_INTERSTITIAL_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        CropActivity.this.interstitialAdDone = interstitialAd;
                        Log.e("TAG", "original onAdLoaded");
                        interstitialAdDone.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {
                                AdjustAdRevenue adRevenue = new AdjustAdRevenue("admob_sdk");
                                adRevenue.setRevenue(adValue.getValueMicros() / 1000000.0, adValue.getCurrencyCode());
                                Adjust.trackAdRevenue(adRevenue);

                                appHelper.logPaidEvent(adValue, "YOUR_DONE_INTERSTITIAL_AD_UNIT_ID");
                                appHelper.recordAdValue(adValue);
                            }
                        });
                        interstitialAdDone.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                CutPasteApplication.fullScreenAdShowing = false;
                                CropActivity.this.dismissLoadingDialog();
                                CropActivity.this.interstitialAdDone = null;
                                Log.e("TAG", "original onAdDismissedFullScreenContent");

                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                CutPasteApplication.fullScreenAdShowing = false;
                                CropActivity.this.dismissLoadingDialog();
                                CropActivity.this.interstitialAdDone = null;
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
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        CutPasteApplication.fullScreenAdShowing = false;
                        Log.e("TAG", "original onAdFailedToLoad");
                        CropActivity.this.loadAd2(AppConstants.nativeAdUnit);
                        Log.e("TAG", loadAdError.getMessage());
                        CropActivity.this.interstitialAdDone = null;
                    }
                });
    }

    /**
     * The back interstitial is used if loaded, else the base class's backup ad; with neither, the
     * activity just finishes after the one-second delay.
     */
    public final void showInterstitialAndFinish() {
        showLoadingDialog();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (CropActivity.this.interstitialAdBack != null) {
                    CropActivity.this.interstitialAdBack.show(CropActivity.this);
                } else if (CropActivity.this.getInterstitialAd() != null) {
                    CropActivity.this.showAd();
                }
                // finish() runs right after show(), so the screen closes behind the ad; the loading
                // dialog is dismissed first. The one-second delay lets the dialog appear first.
                CropActivity.this.dismissLoadingDialog();
                CropActivity.this.finish();
            }
        }, 1000);
    }

    /**
     * Requests one native ad. On arrival its icon, or a bundled icon when it has none or reading
     * it throws, goes into the popup button, any earlier ad is destroyed, and the button is shown
     * and starts pulsing. Failures are only passed to the superclass, so the button stays hidden.
     */
    public final void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(appContext, "YOUR_NATIVE_AD_UNIT_ID");

        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                nativeAdLoaded = true;

                Bitmap icon = null;
                try {
                    if (nativeAd.getIcon() != null) {
                        if (nativeAd.getIcon().getDrawable() != null) {
                            // When the ad has an icon object without a drawable, icon stays null
                            // and the popup image is cleared.
                            icon = ((BitmapDrawable) nativeAd.getIcon().getDrawable()).getBitmap();
                        }
                    } else {
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_ads);
                    }
                } catch (Exception e) {
                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_ads);
                }

                popupImageView.setImageBitmap(icon);
                if (CropActivity.this.nativeAd != null) CropActivity.this.nativeAd.destroy();
                CropActivity.this.nativeAd = nativeAd;
                popupButtonLayout.setVisibility(View.VISIBLE);
                popupButtonLayout.setEnabled(true);
                popupButtonLayout.startAnimation(scaleAnimation);
            }
        });

        // Video assets start muted.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }
        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Fills an inflated ad layout: the media view takes a third of the screen height (640 pixels
     * on a 1920-pixel display), the asset views are registered and filled, and the icon view is
     * hidden when the ad has none. The close button empties and hides the container, unlocks input
     * and may request a new ad. setNativeAd runs last, after every asset view is registered and
     * filled.
     */
    public void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        nativeAd.getMediaContent().getVideoController().setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });
        DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
        int screenHeight = displayMetrics.heightPixels;

        MediaView mediaView = adView.findViewById(R.id.popup_appinstall_image);
        ViewGroup.LayoutParams layoutParams = mediaView.getLayoutParams();
        layoutParams.height = (int) ((float) screenHeight / 3.0f);
        mediaView.setLayoutParams(layoutParams);

        adView.setMediaView(mediaView);
        adView.setHeadlineView(adView.findViewById(R.id.popup_appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.popup_appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.popup_appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.popup_appinstall_app_icon));

        adView.findViewById(R.id.close_ad_popup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupContainer.removeAllViews();
                popupContainer.setVisibility(View.GONE);
                interactionLocked = false;
                if (defaultPrefs.getString("native_background", "1").equalsIgnoreCase("1")) {
                    loadNativeAd();
                }
                clipArt.setNativeAdVisibility(interactionLocked);
            }
        });

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }


}
