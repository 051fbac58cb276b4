/*
 * Loads an image path from the intent, decodes it scaled so its longer side fits the screen width
 * and turned by its EXIF orientation, and hands the bitmap to a SomeView where the user draws a
 * closed shape. Crop_onClick starts a CropImageTask, which saves the cut (or the whole image) as a
 * PNG in a fixed folder off the main thread and then opens ManualEraserActivity with that file.
 * Alongside the editing, a native ad can be opened in a pop-up container, and the drawing view is
 * locked while that container is open. An interstitial is shown on back press before the activity
 * finishes. Both ad paths are switched by string flags in the default shared preferences, where a
 * missing key counts as "1", meaning on.
 */
package com.valvorix.photoeditor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.promo.AppConstants;
import app.common.PrefsHelper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.bramerel.sharekit.CutPasteApplication;
import com.bramerel.sharekit.InterstitiaAdBackUp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Extends InterstitiaAdBackUp, which supplies the fallback interstitial used here through loadAd2,
 * getInterstitialAd and showAd, and the onBackupAdClosed hook overridden below.
 */
public class photocutactivity extends InterstitiaAdBackUp {

    public SomeView cropView;
    public RelativeLayout contentLayout;
    /**
     * Static, so it is shared by every instance. loadImage sets it from EXIF to 0, 90, 180 or 270
     * degrees.
     */
    public static float rotation;


    /**
     * Filled from the display metrics in onCreate. Both stay 0 if reading the metrics throws.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;

    public Bitmap sourceBitmap = null;

    /**
     * Target size of the decoded bitmap before rotation. computeTargetSize writes these, and
     * decodeScaledBitmap reads them.
     */
    public int imageWidth, imageHeight;
    /**
     * Pixel length for the image's longer side, taken from the screen width only.
     */
    public int boundSize;

    /**
     * Taken from the "ImagePath" extra only while it is still null.
     */
    public String imagePath;

    public Context context;
    public SharedPreferences userPrefs;
    /**
     * Holds the ad switches "inter_image_cut_back" and "native_image_cut".
     */
    public SharedPreferences defaultPrefs;
    public PrefsHelper revenueTracker;
    public ImageButton cropOkButton;
    public ImageButton cropResetButton;
    /**
     * Created anew by each showLoadingDialog call and closed through dismissLoadingDialog.
     */
    public Dialog loadingDialog;
    /**
     * Primary interstitial. It is non-null only from a successful load until the ad is dismissed
     * or fails to show.
     */
    public InterstitialAd interstitialAdBack;


    public Display display;


    /**
     * Mirrors whether the native ad container is open. It is passed to cropView.setLocked, so
     * drawing is blocked while the container is open.
     */
    public boolean adVisible = false;

    /**
     * Hidden until a native ad loads. Tapping it opens the ad container.
     */
    public LinearLayout popupButton;


    /**
     * Pulse animation on popupButton. It repeats without end and is cancelled when the button is
     * tapped.
     */
    public Animation scaleAnimation;


    public LinearLayout adContainer;
    public ImageView adImageView;
    /**
     * Latest loaded native ad. loadNativeAd destroys the previous ad before replacing it.
     */
    public NativeAd nativeAd;
    /**
     * Only ever set to true, on the first successful load.
     */
    public boolean nativeAdLoaded;


    /**
     * With the interstitial flag off, the default back handling closes the activity at once.
     */
    @Override
    public void onBackPressed() {


        // The flag is read each time, so a change in preferences takes effect on the next back
        // press.
        if(defaultPrefs.getString("inter_image_cut_back","1").equalsIgnoreCase("1")) {

            // Returns at once, because the ad and finish run from a delayed runnable, so the block
            // below still runs in this call.
            showInterstitialThenFinish();

        } else {
            super.onBackPressed();
        }


        // Runs after either branch. An open native pop-up is emptied and hidden, a fresh ad is
        // requested, and drawing is unlocked.
        if (adContainer.getVisibility() == View.VISIBLE) {
            // Close it
            if(defaultPrefs.getString("native_image_cut","1").equalsIgnoreCase("1")){
                loadNativeAd();
            }
            adContainer.removeAllViews();
            adContainer.setVisibility(View.GONE);
            adVisible = false;
            cropView.setLocked(adVisible);
        }
    }

    @Override

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.crop_activity);

        // Clears the process-wide flag as this screen starts, since no full-screen ad from it is
        // showing yet.
        CutPasteApplication.fullScreenAdShowing = false;
        context = this;
        userPrefs = getSharedPreferences("user", MODE_PRIVATE);


        contentLayout = (RelativeLayout) findViewById(R.id.someviewlayout);

        this.cropOkButton = (ImageButton) findViewById(R.id.crop_ok);
        this.cropResetButton = (ImageButton) findViewById(R.id.crop_reset);

        // Used later by the interstitial's paid-event listener.
        revenueTracker =new PrefsHelper(context);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // A failure here is swallowed, which leaves the screen sizes and boundSize at 0.
        try {
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        } catch (Exception unused) {
        }
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // On a 1080-pixel-wide portrait screen, the decoded image's longer side targets 1080
        // pixels, whatever the screen height.
        this.boundSize = screenWidth;

        defaultPrefs= PreferenceManager.getDefaultSharedPreferences(context);

        // The interstitial is requested at start so that it is more likely ready by the time back
        // is pressed.
        if(defaultPrefs.getString("inter_image_cut_back","1").equalsIgnoreCase("1")) {

            loadInterstitialAd();

        }

        // loadImage may call finish. The crop view is created only when decoding produced a
        // bitmap.
        loadImage();

        if (sourceBitmap != null) {
            cropView = new SomeView(this,sourceBitmap);
            contentLayout.addView(cropView);
        }


        contentLayout.setBackgroundColor(Color.TRANSPARENT);


        display = getWindowManager().getDefaultDisplay();
        popupButton = (LinearLayout) findViewById(R.id.popupButton);
        this.adContainer = (LinearLayout) findViewById(R.id.layoutContainer);
        this.scaleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale);
        this.adImageView = (ImageView) findViewById(R.id.popUpImageView);

        // Both dimensions below come from the drawable's width, so the icon view is square.
        Bitmap adImage = BitmapFactory.decodeResource(getResources(), R.drawable.cut);

        LinearLayout.LayoutParams Params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Params.width = adImage.getWidth();
        Params.height = adImage.getWidth();
        adImageView.setLayoutParams(Params);


        // INVISIBLE keeps the container's layout space until it is first closed, which sets it to
        // GONE.
        adContainer.setVisibility(View.INVISIBLE);


        // Hides and stops the pulsing button, opens the container, and locks drawing. The
        // container is refilled with a freshly inflated ad view only when an ad has loaded.
        popupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scaleAnimation.cancel();
                scaleAnimation.reset();
                popupButton.clearAnimation();
                popupButton.setVisibility(View.GONE);
                popupButton.setEnabled(false);

                adContainer.setVisibility(View.VISIBLE);
                adVisible = true;
                cropView.setLocked(adVisible);

                if (adContainer.getVisibility() == View.VISIBLE) {


                    if (nativeAdLoaded) {

                        NativeAdView adView = null;
                        LayoutInflater inflater = getLayoutInflater();

                        adView = (NativeAdView) inflater.inflate(R.layout.ad_unified, null);

                        // Assets are bound before the view is attached to the container.
                        populateNativeAdView(nativeAd, adView);


                        // Add the ad to the adContainer.
                        adContainer.removeAllViews();

                        adContainer.addView(adView);

                    }


                }

            }
        });

        // Only sets the repeat mode. The animation starts when a native ad arrives.
        scaleAnimation.setRepeatCount(Animation.INFINITE);

        // The native ad request is made last, after every view its load listener touches has been
        // found.
        if(defaultPrefs.getString("native_image_cut","1").equalsIgnoreCase("1")){
            loadNativeAd();
        }
    }







    /**
     * The tapped view's tag must hold a number: 1 saves the cut, or the whole image if nothing is
     * selected; 2 saves the cut only; 3 clears the drawn path. Other numbers do nothing, and a
     * non-numeric tag makes parseInt throw NumberFormatException.
     */
    public void Crop_onClick(View view) {


        switch (Integer.parseInt(view.getTag().toString())) {
            case 1: {
                // A new task is built for each click, because an AsyncTask instance can be
                // executed only once.
                new CropImageTask(1).execute();

                break;

            }
            case 2: {



                new CropImageTask(2).execute();








                break;
            }
            case 3: {
                cropView.clearPath();
                break;
            }


        }
    }



    /**
     * Called when the fallback interstitial closes. The activity then ends, as it does after the
     * primary ad.
     */
    @Override
    public void onBackupAdClosed() {
        dismissLoadingDialog();

        finish();
    }











    /**
     * Shown on every resume, including on return from ManualEraserActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        Toast.makeText(getApplicationContext(), "Draw closed shape to Cut part of the Image",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * onPreExecute shows a modal progress dialog on the main thread, doInBackground reads and
     * saves the cut, and onPostExecute closes the dialog and opens the eraser screen or reports
     * the problem.
     */
    public class CropImageTask extends AsyncTask<Void, Void, String> {

        public ProgressDialog progressDialog;
        public int mode = 0;
        /**
         * Kept on the task so that onPostExecute can tell a missing selection apart from a failed
         * write.
         */
        public Bitmap croppedBitmap = null;

        public CropImageTask(int mode) {
            this.mode = mode;
        }

        @Override
        public String doInBackground(Void... voidArr) {
            String savedPath = null;
            // In mode 1 a null cut, with no closed shape drawn, falls back to saving the whole
            // source bitmap.
            if (this.mode == 1) {
                croppedBitmap = cropView.getcropedimage();
                if (croppedBitmap == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        UUID.randomUUID().toString();
                    }
                    savedPath = saveBitmapToFile("CropedImage", 100, sourceBitmap);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    UUID.randomUUID().toString();
                    savedPath = saveBitmapToFile("CropedImage", 100, croppedBitmap);
                } else {
                    savedPath = saveBitmapToFile("CropedImage", 100, croppedBitmap);
                }
            } else if (this.mode == 2) {
                croppedBitmap = cropView.getcropedimage();
                if (croppedBitmap == null) {
                    return null;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    UUID.randomUUID().toString();
                    // On Android 10 and later mode 2 writes "Background Eraser.png", otherwise
                    // "CropedImage.png". Both files go in the same folder.
                    savedPath = saveBitmapToFile("Background Eraser", 100, croppedBitmap);
                } else {
                    savedPath = saveBitmapToFile("CropedImage", 100, croppedBitmap);
                }
            }
            return savedPath;
        }

        @Override
        public void onPostExecute(String result) {

            super.onPostExecute(result);
            try {
                progressDialog.dismiss();
                // saveBitmapToFile returns null when the file could not be written. A null result
                // in mode 2 with no selection asks for one; any other null asks to try again.
                if (result != null) {
                    Intent intent = new Intent(photocutactivity.this, ManualEraserActivity.class);
                    // From Android 10 the path is a file in the cache directory and is parsed
                    // directly. Before that it is wrapped as a file URI, and the activity is
                    // started only if the file exists.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        intent.setData(Uri.parse(result));
                        // The original image path travels with the cut as "imagePathFull".
                        intent.putExtra("imagePathFull", getIntent().getStringExtra("ImagePath"));
                        startActivity(intent);
                        // The path is cleared after starting the eraser, so the canvas is empty on
                        // return.
                        cropView.clearPath();
                    } else {
                        File file = new File(result);
                        if (file.exists()) {
                            intent.setData(Uri.fromFile(file));
                            intent.putExtra("imagePathFull", getIntent().getStringExtra("ImagePath"));
                            startActivity(intent);
                            cropView.clearPath();
                        }
                    }
                } else if (this.mode == 2 && croppedBitmap == null) {
                    cropView.clearPath();
                    Toast.makeText(getApplicationContext(), "Please select a specific area to crop.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Please try again.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception unused) {
            }
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Not cancelable by touch or back, so the user cannot leave the screen in the middle
            // of a save.
            progressDialog = new ProgressDialog(photocutactivity.this);
            progressDialog.setMessage("Extracting image..");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);

            progressDialog.show();
        }
    }

    /**
     * Order matters: rotation is read first, then computeTargetSize fills imageWidth and
     * imageHeight, which decodeScaledBitmap needs. With no "ImagePath" extra nothing is decoded
     * and sourceBitmap stays null. A null result or any thrown exception shows a toast and
     * finishes the activity, and running out of memory gets its own message.
     */
    public void loadImage() {
        try {
            if (imagePath == null) {
                imagePath = getIntent().getStringExtra("ImagePath");
            }


            if (imagePath != null) {
                rotation = readExifRotation(imagePath);
                computeTargetSize(imagePath);
                sourceBitmap = decodeScaledBitmap(imagePath, rotation);
                if (sourceBitmap == null) {
                    Toast.makeText(getApplicationContext(), "Image format not supported", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        } catch (OutOfMemoryError e) {
            Toast.makeText(getApplicationContext(), "Insufficient memory, please free some memory space", Toast.LENGTH_SHORT).show();
            finish();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Image format not supported", Toast.LENGTH_SHORT).show();

            finish();
        }
    }


    /**
     * Writes a PNG with a fixed name into a fixed folder, so each save replaces the previous file
     * of that name. The PNG format ignores the quality argument. Null is returned when writing
     * failed or the bitmap was null.
     */
    public String saveBitmapToFile(String imageName, int imageQuality, Bitmap imageBitmap) {

        String file_path = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the app cache directory is used. Earlier versions use the shared
            // external storage root.
            file_path = context.getCacheDir() + "/CutPaste/CropedImage/";
        } else {
            file_path = Environment.getExternalStorageDirectory().toString() + "/CutPaste/CropedImage/";
        }
        String saveTo = file_path + imageName + ".png";

        File mFile = null;
        boolean saved = false;

        FileOutputStream fos;
        BufferedOutputStream bos;
        try {
            // The result of mkdirs is ignored. If the folder is still missing, FileOutputStream
            // throws FileNotFoundException, which is caught, and the method returns null.
            new File(file_path).mkdirs();
            mFile = new File(saveTo);
            // An existing file is deleted and recreated empty. A failed createNewFile is only
            // logged, because the output stream creates the file anyway.
            if (mFile.exists()) {
                mFile.delete();
                try {
                    mFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    mFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            fos = new FileOutputStream(mFile);
            bos = new BufferedOutputStream(fos);

            try {
                // A null bitmap throws NullPointerException here. It is caught, so saved stays
                // false and the result is null.
                saved = imageBitmap.compress(Bitmap.CompressFormat.PNG, imageQuality, bos);
                bos.flush();
            } catch (NullPointerException e) {
            } finally {
                // Runs in finally, so the stream is closed even when compress throws.
                bos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
        }
        return saved ? saveTo : null;
    }

    /**
     * Can be called more than once, because only a dialog that is showing is dismissed.
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            Log.e("dialog", "dismissed");
        }
    }

    /**
     * Reads only the bounds, then fits the longer side to boundSize and keeps the aspect ratio.
     * For a 4000×3000 image and a boundSize of 1080, the ratio is 1.333, giving 1080×810; a
     * 3000×4000 image gives 810×1080. A square image takes the else branch and gives 1080×1080.
     * The sizes are worked out before rotation.
     */
    public final void computeTargetSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        float aspectRatio = (float) options.outWidth / options.outHeight;
        float targetWidth = 0.0F;
        float targetHeight = 0.0F;
        if (aspectRatio > 1.0F) {
            targetWidth = this.boundSize;
            targetHeight = targetWidth / aspectRatio;
        } else {
            targetHeight = this.boundSize;
            targetWidth = aspectRatio * targetHeight;
        }

        this.imageWidth = (int) targetWidth;
        this.imageHeight = (int) targetHeight;
    }

    // Reads the orientation of the current imagePath; the argument is not used.
    public final float readExifRotation(String path) {
        try {
            ExifInterface exifInterface = new ExifInterface(this.imagePath);
            int attribute = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            if (attribute == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            }

            if (attribute == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            }

            if (attribute == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }

            return 0;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }


    /**
     * Decodes in two passes, first the bounds and then a power-of-two subsampled image. A matrix
     * then scales the result exactly to imageWidth×imageHeight and applies the rotation.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public final Bitmap decodeScaledBitmap(String imagePath, float rotation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(imagePath)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {

            return null;
        }

        // Rejects the file only when both reported sizes are non-positive.
        if (options.outWidth <= 0 && options.outHeight <= 0) {
            return null;
        }
        int width = options.outWidth;
        int height = options.outHeight;
        int scale = 1;
        // Only the width decides the sample size
        while (width / 2 > imageWidth) {
            width /= 2;
            height /= 2;
            scale *= 2;
        }
        // Continuing the example with a 3000 height: scaleX = 1080/2000 = 0.54, scaleY = 810/1500
        // = 0.54. This assumes the decoder's output is the original size divided by the sample
        // size.
        float scaleX = (float) (imageWidth) / (float) width;
        float scaleY = (float) (imageHeight) / (float) height;
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inSampleSize = scale;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap scaledBitmap = null;
        // A new stream is opened because the first pass consumed the previous one.
        try (FileInputStream in = new FileInputStream(imagePath)) {
            scaledBitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        // Scaling is applied before rotation, so a 90-degree image with a 1080×810 target comes
        // out as 810×1080.
        matrix.postRotate(rotation);

        Bitmap scaledBitmap2 = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        // copy with true returns a mutable ARGB_8888 bitmap.
        scaledBitmap2 = scaledBitmap2.copy(Bitmap.Config.ARGB_8888, true);
        return scaledBitmap2;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();



        try {

            // Detaches drawable callbacks, empties the layout and recycles sourceBitmap. Any
            // exception here is ignored.
            recycleViews(findViewById(R.id.someviewlayout));

            System.gc();



        } catch (Exception e) {
        }
        // The native ad is released after the views, even if the cleanup above threw.
        if (nativeAd != null) nativeAd.destroy();
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Binds the ad's assets into an inflated NativeAdView. The media view is made one third of the
     * display height, so a 2340-pixel-tall display gives 780 pixels.
     */
    public void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {

        MediaContent mediaContent = nativeAd.getMediaContent();

        VideoController vc = mediaContent.getVideoController();

        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {

                super.onVideoEnd();
            }
        });


        int displayHeight = context.getResources().getDisplayMetrics().heightPixels;



        MediaView mediaView = adView.findViewById(R.id.popup_appinstall_image);

        int height=displayHeight/3;

        ViewGroup.LayoutParams params = mediaView.getLayoutParams();
        // Changes the height to the specified pixels
        params.height = height;
        mediaView.setLayoutParams(params);

        adView.setMediaView(mediaView);


        adView.setHeadlineView(adView.findViewById(R.id.popup_appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.popup_appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.popup_appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.popup_appinstall_app_icon));





        // Closing the pop-up empties and hides the container, requests a new ad when the flag is
        // on, and unlocks drawing.
        adView.findViewById(R.id.close_ad_popup).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                adContainer.removeAllViews();

                adContainer.setVisibility(View.GONE);

                adVisible = false;

                if(defaultPrefs.getString("native_image_cut","1").equalsIgnoreCase("1")){
                    loadNativeAd();
                }

                cropView.setLocked(adVisible);

            }


        });



        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());


        // The icon view is hidden when the ad has no icon.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }


        // Registered last, after every asset view has been set and filled.
        adView.setNativeAd(nativeAd);

    }

    /**
     * Each call builds a new AdLoader. On load, the old ad is destroyed and the new one kept, its
     * icon is put in adImageView, and the pop-up button is shown pulsing. A failed load only goes
     * to the superclass handler, so the button stays as it was.
     */
    public final void loadNativeAd() {

        AdLoader.Builder builder = new AdLoader.Builder(context, "YOUR_NATIVE_AD_UNIT_ID");

        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd unifiedNativeAd) {



                nativeAdLoaded = true;


                Bitmap iconBitmap = null;


                try {

                    // With an icon but no drawable the bitmap is null, which clears the image.
                    // With no icon, or when reading it throws, such as a failed cast, the bundled
                    // ic_action_ads is used.
                    if (unifiedNativeAd.getIcon() != null) {

                        if (unifiedNativeAd.getIcon().getDrawable() != null) {
                            iconBitmap = ((BitmapDrawable) unifiedNativeAd.getIcon().getDrawable()).getBitmap();
                        } else {
                            iconBitmap = null;
                        }

                    } else {
                        iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_ads);
                    }

                } catch (Exception e) {
                    iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_ads);
                }





                adImageView.setImageBitmap(iconBitmap);


                if (nativeAd != null) nativeAd.destroy();
                nativeAd = unifiedNativeAd;






                popupButton.setVisibility(View.VISIBLE);
                popupButton.setEnabled(true);
                popupButton.startAnimation(scaleAnimation);


            }
        });





        // Video ads start muted.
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
     * On load, the ad is stored and given paid-event and full-screen callbacks. Dismissal or a
     * failure to show clears the ad, closes the loading dialog and finishes the activity.
     */
    public final void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        Log.e("TAG", "setadmobsads");
        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd_) {
                        super.onAdLoaded(interstitialAd_);
                        interstitialAdBack = interstitialAd_;

                        Log.e("TAG", "original onAdLoaded");

                        interstitialAdBack.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {

                                //  Adjust ad revenue tracking
                                AdjustAdRevenue adRevenue = new AdjustAdRevenue("admob_sdk");
                                // Converts micro-units to currency units, so 25000 micros become
                                // 0.025.
                                adRevenue.setRevenue(adValue.getValueMicros() /1e6, adValue.getCurrencyCode());
                                Adjust.trackAdRevenue(adRevenue);


                                // The same value is also logged and recorded through PrefsHelper.
                                revenueTracker.logPaidEvent(adValue, "YOUR_INTERSTITIAL_AD_UNIT_ID");
                                revenueTracker.recordAdValue(adValue);
                            }
                        });



                        interstitialAdBack.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.

                                CutPasteApplication.fullScreenAdShowing = false;
                                // An interstitial object can be shown only once, so the reference
                                // is dropped.
                                interstitialAdBack = null;

                                dismissLoadingDialog();
                                finish();
                                Log.e("TAG", "original onAdDismissedFullScreenContent");

                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.


                                CutPasteApplication.fullScreenAdShowing = false;
                                dismissLoadingDialog();
                                finish();
                                interstitialAdBack = null;
                                Log.e("TAG", "original onAdFailedToShowFullScreenContent");

                            }

                            // CutPasteApplication.fullScreenAdShowing is a process-wide flag. It is true
                            // only between shown and dismissed-or-failed.
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.

                                CutPasteApplication.fullScreenAdShowing = true;
                                Log.e("TAG", "original onAdShowedFullScreenContent");

                            }
                        });


                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        super.onAdFailedToLoad(loadAdError);
                        // The flag is reset here as well, because no ad will show from this load.
                        CutPasteApplication.fullScreenAdShowing = false;


                        Log.e("TAG", "original onAdFailedToLoad");
                        Log.e("TAG", loadAdError.getMessage());
                        interstitialAdBack = null;

                        // When the primary interstitial fails to load, this falls back to loadAd2.
                        // That fallback is what getInterstitialAd is later checked against.
                        loadAd2(AppConstants.nativeAdUnit);



                    }

                });

    }

    /**
     * Shows the loading dialog, then after 1000 ms on the main thread shows whichever interstitial
     * is ready. The loading dialog is dismissed and finish runs in every branch, whether or not an
     * ad was shown. The primary ad's dismiss callback also calls finish. Cancelling the dialog does
     * not stop the delayed runnable.
     */
    public final void showInterstitialThenFinish() {

        showLoadingDialog();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After showing the primary ad, control falls through to the dismiss and finish
                // calls below, without waiting for its callbacks.
                if (interstitialAdBack != null) {
                    Log.e("original", "showing");
                    interstitialAdBack.show(photocutactivity.this);
                } else {
                    // The fallback branch returns early after finishing. With neither ad ready,
                    // the code below finishes without showing an ad.
                    if(getInterstitialAd()!=null) {
                        showAd();
                        dismissLoadingDialog();
                        finish();
                        Log.e("backup", "showing");
                        return;
                    }

                }
                dismissLoadingDialog();
                finish();

            }
        }, 1000);

    }


    /**
     * Builds a full-screen dialog with a transparent background and "Loading ad" text. Each call
     * replaces the loadingDialog reference, and the dialog can be cancelled with back.
     */
    public void showLoadingDialog() {

        Log.e("TAG", "showLoadingAdDialog");
        loadingDialog = new Dialog(this, R.style.AppTheme);

        try {
            // A failure to reach the window is only logged. The later getWindow call is not
            // guarded.
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        } catch (Exception e) {

            e.printStackTrace();
        }

        loadingDialog.setContentView(R.layout.loading_ad);
        TextView tv = (TextView) loadingDialog.findViewById(R.id.textloading);

        tv.setText("Loading ad");
        loadingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    /**
     * Walks the tree depth first, clearing background callbacks so the drawables drop their
     * references to the views, and empties each group after visiting its children. sourceBitmap is
     * recycled on the first visit and set to null, so later visits skip it.
     */
    public final void recycleViews(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            int i = 0;
            while (true) {
                ViewGroup viewGroup = (ViewGroup) view;
                if (i >= viewGroup.getChildCount()) {
                    break;
                }
                recycleViews(viewGroup.getChildAt(i));
                i++;
            }
            ((ViewGroup) view).removeAllViews();
        }
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            this.sourceBitmap.recycle();
            this.sourceBitmap = null;
            System.gc();
        }
    }



}
