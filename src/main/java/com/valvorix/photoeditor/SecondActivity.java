/*
 * Lets the user pick one image in Auto or Manual mode, turns it into a local file path, checks
 * that the file decodes as an image, then opens EraserActivity or photocutactivity with that path,
 * optionally after an interstitial ad. A button click stores the mode in pickMode and launches the
 * picker. onActivityResult hands the result to the picker helper, which calls onImagesChosen. From
 * there the path reaches processImagePath, either directly or through ImageCopyTask, and then
 * showAdThenOpenEditor. Both interstitials are preloaded in onCreate, and their callbacks share
 * the static CutPasteApplication.fullScreenAdShowing flag and the loading dialog with the
 * navigation code.
 */
package com.valvorix.photoeditor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.promo.AppConstants;
import com.imagepicker.api.core.ImagePickerHelper;
import com.imagepicker.api.core.callbacks.ImagePickCallback;
import app.common.PrefsHelper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.bramerel.sharekit.CutPasteApplication;
import com.bramerel.sharekit.InterstitiaAdBackUp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * The base class InterstitiaAdBackUp supplies getInterstitialAd, showAd and loadAd2, which serve
 * as the fallback ad path. This class overrides its onBackupAdClosed hook.
 */
public class SecondActivity extends InterstitiaAdBackUp implements ImagePickCallback, View.OnClickListener {
    public Button autoButton;
    public Context context;
    /**
     * Set by the manual load callback and reset to null once the ad is dismissed or fails to show,
     * so a non-null value means a loaded ad that has not been used yet.
     */
    public InterstitialAd manualInterstitialAd;
    public Button manualButton;
    /**
     * Same life cycle as manualInterstitialAd, but for Auto mode and its own ad unit.
     */
    public InterstitialAd autoInterstitialAd;
    public ImagePickerHelper sdkHelper;
    public SharedPreferences prefs;
    public PrefsHelper revenueTracker;
    /**
     * Read only in onActivityResult for request code 291, where a false value is set back to true.
     */
    public boolean canPick = true;
    /**
     * Each showProgressDialog call replaces it, so dismissProgressDialog always closes the most
     * recent dialog.
     */
    public ProgressDialog progressDialog;
    public Dialog loadingDialog;
    /**
     * Holds "Auto" or "Manual" once a button is clicked. With any other value, including this
     * initial empty string, showAdThenOpenEditor starts nothing.
     */
    public String pickMode = "";

    /** Copies the picked image into app storage off the main thread. */
    public class ImageCopyTask extends AsyncTask<URL, Integer, String> {
        /**
         * Copy of the value doInBackground returns; onPostExecute works from its parameter
         * instead.
         */
        public String copiedPath;
        public Uri sourceUri = null;

        public ImageCopyTask(Uri uri) {
            this.sourceUri = uri;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(URL... urlArr) {
            // Runs on the worker thread, so the stream copy does not block the UI. The folder name
            // puts the copy at filesDir/ImagePicScope/temps.jpg.
            String path = copyImageToCache(this.sourceUri, "ImagePicScope");
            this.copiedPath = path;
            return path;
        }

        @Override
        public void onPostExecute(String str) {
            super.onPostExecute(str);
            // onPostExecute runs on the main thread. The dialog is closed before validation, so a
            // rejected file still leaves the screen usable.
            dismissProgressDialog();
            if (str != null) {
                processImagePath(str);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // This must be requested before setContentView or the
        // framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_second);
        this.context = this;
        // Receives every paid event from both interstitials.
        this.revenueTracker = new PrefsHelper(this);
        this.autoButton = (Button) findViewById(R.id.auto1);
        this.manualButton = (Button) findViewById(R.id.manual1);
        this.autoButton.setOnClickListener(this);
        this.manualButton.setOnClickListener(this);
        // Single selection matches onImagesChosen, which reads only the first entry. setCallback
        // routes the results to this activity's onImagesChosen and onError.
        this.sdkHelper = new ImagePickerHelper(this);
        this.sdkHelper.allowMultiple(false);
        this.sdkHelper.setGenerateMetadata(false);
        this.sdkHelper.setCallback(this);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // A missing key counts as "1", so both ads load by default. The same keys later decide
        // whether showAdThenOpenEditor waits for an ad.
        if (this.prefs.getString("inter_image_pick_auto", "1").equalsIgnoreCase("1")) {
            loadAutoInterstitial();
        }
        if (this.prefs.getString("inter_image_pick_manual", "1").equalsIgnoreCase("1")) {
            loadManualInterstitial();
        }
    }

    public void startPicker() {
        this.sdkHelper.pickImage();
    }

    public final void loadAutoInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        Log.e("TAG", "setadmobsads");
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                SecondActivity.this.autoInterstitialAd = interstitialAd;
                Log.e("TAG", "original onAdLoaded");
                SecondActivity.this.autoInterstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue adValue) {
                        AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("admob_sdk");
                        // The ad value arrives in micros. For example, 2,500,000 micros is
                        // reported as 2.5 in the given currency code.
                        adjustAdRevenue.setRevenue(adValue.getValueMicros() / 1000000.0d, adValue.getCurrencyCode());
                        Adjust.trackAdRevenue(adjustAdRevenue);
                        // The same event also goes to PrefsHelper, tagged with this ad unit
                        // string, and then gets recorded.
                        SecondActivity.this.revenueTracker.logPaidEvent(adValue, "ca-app-pub-0000000000000000/0000000000");
                        SecondActivity.this.revenueTracker.recordAdValue(adValue);
                    }
                });
                SecondActivity.this.autoInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        CutPasteApplication.fullScreenAdShowing = false;
                        SecondActivity.this.dismissLoadingDialog();
                        // Clearing the reference stops a second show of a spent ad. No new ad is
                        // loaded here, so later picks fall through to the base class ad.
                        SecondActivity.this.autoInterstitialAd = null;
                        Log.e("TAG", "original onAdDismissedFullScreenContent");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        CutPasteApplication.fullScreenAdShowing = false;
                        SecondActivity.this.dismissLoadingDialog();
                        SecondActivity.this.autoInterstitialAd = null;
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
                SecondActivity.this.autoInterstitialAd = null;
                // On load failure, the base class's loadAd2 is asked for an ad with
                // AppConstants.nativeAdUnit. showAdThenOpenEditor later reaches that ad through
                // getInterstitialAd and showAd.
                loadAd2(AppConstants.nativeAdUnit);
            }
        });
    }

    /**
     * Mirrors loadAutoInterstitial but stores its ad in manualInterstitialAd under its own ad
     * unit, so each mode keeps a separate ad.
     */
    public final void loadManualInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        Log.e("TAG", "setadmobsads");
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/1111111111", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                SecondActivity.this.manualInterstitialAd = interstitialAd;
                Log.e("TAG", "original onAdLoaded");
                SecondActivity.this.manualInterstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue adValue) {
                        AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("admob_sdk");
                        adjustAdRevenue.setRevenue(adValue.getValueMicros() / 1000000.0d, adValue.getCurrencyCode());
                        Adjust.trackAdRevenue(adjustAdRevenue);
                        SecondActivity.this.revenueTracker.logPaidEvent(adValue, "ca-app-pub-0000000000000000/1111111111");
                        SecondActivity.this.revenueTracker.recordAdValue(adValue);
                    }
                });
                SecondActivity.this.manualInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        CutPasteApplication.fullScreenAdShowing = false;
                        SecondActivity.this.dismissLoadingDialog();
                        SecondActivity.this.manualInterstitialAd = null;
                        Log.e("TAG", "original onAdDismissedFullScreenContent");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        CutPasteApplication.fullScreenAdShowing = false;
                        SecondActivity.this.dismissLoadingDialog();
                        SecondActivity.this.manualInterstitialAd = null;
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
                SecondActivity.this.manualInterstitialAd = null;
                // Same fallback as the auto ad's load failure.
                loadAd2(AppConstants.nativeAdUnit);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the picker's request with RESULT_OK is submitted. The progress dialog opened here
        // is closed in onImagesChosen or after the copy task.
        if (requestCode == ImagePickerHelper.REQUEST_CODE && resultCode == RESULT_OK) {
            // sdkHelper is normally created in onCreate. A helper created here gets only the
            // callback, not the single-selection and metadata settings.
            if (this.sdkHelper == null) {
                this.sdkHelper = new ImagePickerHelper(this);
                this.sdkHelper.setCallback(this);
            }
            showProgressDialog();
            // submit reads the returned intent and leads on to onImagesChosen.
            this.sdkHelper.submit(intent);
        }
        // Only request code 291 with canPick false gets past this check; every other case returns
        // here.
        if (requestCode != 291 || this.canPick) {
            return;
        }
        this.canPick = true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.auto1) {
            if (id != R.id.manual1) {
                return;
            }
            // The shared static flag is set true before the picker opens. In this class it is set
            // back to false only by the ad callbacks, on dismissal, on show failure or on load
            // failure.
            CutPasteApplication.fullScreenAdShowing = true;
            this.pickMode = "Manual";
        } else {
            CutPasteApplication.fullScreenAdShowing = true;
            this.pickMode = "Auto";
        }
        // Both buttons open the same picker; only pickMode differs between them.
        startPicker();
    }

    @Override
    public void onBackupAdClosed() {
        // Overrides the base class hook for its fallback ad. It closes the loading dialog and ends
        // this screen, matching the finish call in showAdThenOpenEditor.
        dismissLoadingDialog();
        finish();
    }

    @Override
    public void onError(String reason) {
    }

    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        try {
            // Only the first chosen image is used. An empty list throws here, and the catch closes
            // the progress dialog and shows a toast.
            Uri uri = Uri.parse(list.get(0).getQueryUri());
            // Below API 29 the picker's file path from getOriginalPath() is used directly. From API 29 the Uri
            // is copied into app storage in the background, so the progress dialog stays up until
            // onPostExecute.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                dismissProgressDialog();
                processImagePath(list.get(0).getOriginalPath());
            } else {
                // The empty URL array is never read, because ImageCopyTask takes its Uri from the
                // constructor.
                new ImageCopyTask(uri).execute(new URL[0]);
            }
        } catch (Exception e) {
            dismissProgressDialog();
            Toast.makeText(this, "image format not supported 2", Toast.LENGTH_LONG).show();
        }
    }

    public final void dismissProgressDialog() {
        // A dismiss that throws, for example because no dialog was ever created, is only logged
        // with a stack trace.
        try {
            this.progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showProgressDialog() {
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setTitle("Downloading file");
        this.progressDialog.setMessage("please wait.");
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setIndeterminate(false);
        // Back presses and outside touches cannot close it, so it stays up until
        // dismissProgressDialog runs after the pick.
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    /**
     * Decodes only the bounds, so no pixels are loaded. A missing file leaves both sizes at 0, a
     * file that is not an image sets them to -1, and either way the path is rejected.
     */
    public final boolean isValidImageFile(String str) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(str)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A 1080 by 1920 JPEG yields true. A zero or negative size in either dimension yields
        // false.
        return (options.outWidth <= 0 || options.outHeight <= 0) ? false : true;
    }

    public final void processImagePath(final String str) {
        Runnable runnable;
        if (str != null) {
            if (isValidImageFile(str)) {
                // runOnUiThread lets this method be called from any thread, since the toasts and
                // the navigation must run on the main thread.
                runOnUiThread(() -> openEditorWithPath(str));
                return;
            }
            // A file that exists but does not decode gets this toast. A null path gets a different
            // text, so the two cases can be told apart.
            runnable = () -> showUnsupportedFormatToast();
        } else {
            runnable = () -> showUnsupportedFormatToastAlt();
        }
        runOnUiThread(runnable);
    }

    private void openEditorWithPath(String str) {
        showAdThenOpenEditor(str);
    }

    private void showUnsupportedFormatToast() {
        Toast.makeText(this.context, "Image format not supported 3...", Toast.LENGTH_SHORT).show();
    }

    private void showUnsupportedFormatToastAlt() {
        Toast.makeText(this.context, "Image format not supported 4....", Toast.LENGTH_SHORT).show();
    }

    public void showLoadingAdDialog() {
        Log.e("TAG", "showLoadingAdDialog");
        // dismissLoadingDialog reaches whichever dialog was shown last. It fills the screen over a
        // transparent background.
        loadingDialog = new Dialog(this, R.style.AppTheme);
        try {
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingDialog.setContentView(R.layout.loading_ad);
        ((TextView) loadingDialog.findViewById(R.id.textloading)).setText("Loading ad");
        loadingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Back closes this dialog, but any navigation already posted by showAdThenOpenEditor still
        // runs.
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    public final void dismissLoadingDialog() {
        // The isShowing check makes repeat calls harmless, since the ad callbacks, the navigation
        // code and the base class hook all call this.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            Log.e("dialog", "dismissed");
        }
    }

    /**
     * Auto opens EraserActivity and Manual opens photocutactivity. When the mode's flag in prefs
     * is "1", the 2000 ms delay keeps the loading dialog up before the switch and the ad; with the
     * flag off, the editor opens at once. With pickMode still empty, this method starts nothing.
     */
    public final void showAdThenOpenEditor(final String str) {
        String str2 = this.pickMode;
        if (!str2.equals("Manual")) {
            if (str2.equals("Auto")) {
                if (this.prefs.getString("inter_image_pick_auto", "1").equalsIgnoreCase("1")) {
                    showLoadingAdDialog();
                    // After 2000 ms the runnable opens EraserActivity first and then shows an ad
                    // over the new screen. This activity finishes whichever ad path is taken.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(SecondActivity.this, EraserActivity.class);
                            intent.putExtra("ImagePath", str);
                            SecondActivity.this.startActivity(intent);
                            SecondActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            // Fallback order: this mode's own interstitial, then the base class's
                            // ad, otherwise just close the loading dialog.
                            if (SecondActivity.this.autoInterstitialAd != null) {
                                SecondActivity.this.autoInterstitialAd.show(SecondActivity.this);
                            } else if (SecondActivity.this.getInterstitialAd() != null) {
                                SecondActivity.this.showAd();
                            } else {
                                SecondActivity.this.dismissLoadingDialog();
                            }
                            SecondActivity.this.finish();
                        }
                    }, 2000L);
                } else {
                    startActivity(new Intent(this, EraserActivity.class).putExtra("ImagePath", str));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    finish();
                }
                // Only the Auto branch calls this, right after scheduling the delayed runnable or
                // starting the editor.
                System.gc();
            }
        } else if (this.prefs.getString("inter_image_pick_manual", "1").equalsIgnoreCase("1")) {
            showLoadingAdDialog();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Same sequence as the Auto branch, but it targets photocutactivity and uses
                    // manualInterstitialAd first.
                    Intent intent = new Intent(SecondActivity.this, photocutactivity.class);
                    intent.putExtra("ImagePath", str);
                    SecondActivity.this.startActivity(intent);
                    SecondActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    if (SecondActivity.this.manualInterstitialAd != null) {
                        SecondActivity.this.manualInterstitialAd.show(SecondActivity.this);
                    } else if (SecondActivity.this.getInterstitialAd() != null) {
                        SecondActivity.this.showAd();
                    } else {
                        SecondActivity.this.dismissLoadingDialog();
                    }
                    SecondActivity.this.finish();
                }
            }, 2000L);
        } else {
            // With the manual flag off, the editor opens at once with no loading dialog and no ad.
            startActivity(new Intent(this, photocutactivity.class).putExtra("ImagePath", str));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        }
    }

    /**
     * Copies uri into filesDir/folderName/temps.jpg, or filesDir/temps.jpg when folderName is empty, in 1 KB
     * chunks.
     */
    public final String copyImageToCache(Uri uri, String folderName) {
        File file;
        // With the 1 KB buffer, a 2,500-byte image is written as 1024, 1024 and 452 bytes before
        // read returns -1.
        byte[] buffer = new byte[1024];
        if (!folderName.equals("")) {
            File folder = new File(getFilesDir() + "/" + folderName);
            if (!folder.exists()) {
                // mkdir creates only one level, which is enough here because the folder sits
                // directly under getFilesDir.
                folder.mkdir();
            }
            // The fixed file name means each pick overwrites the previous copy.
            file = new File(getFilesDir() + "/" + folderName + "/temps.jpg");
        } else {
            file = new File(getFilesDir() + "/temps.jpg");
        }
        // try-with-resources closes both streams on success and on failure, before the return
        // value reaches the caller.
        try (InputStream in = getContentResolver().openInputStream(uri);
             FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            while (true) {
                int read = in.read(buffer);
                if (read != -1) {
                    fileOutputStream.write(buffer, 0, read);
                } else {
                    return file.getPath();
                }
            }
        } catch (Exception e) {
            Log.e("Exception", String.valueOf(e.getMessage()));
            // A failed copy deletes what it wrote and still returns the path, and processImagePath
            // then rejects the missing file.
            file.delete();
            return file.getPath();
        }
    }
}
