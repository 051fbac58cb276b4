package com.bramerel.sharekit;

import android.util.Log;

import androidx.annotation.NonNull;

import app.common.PrefsHelper;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Holds the activity, unit ID and helper that the paid listener and full-screen callback reach
 * through it.
 */
public class BackupAdLoadCallback extends InterstitialAdLoadCallback {


    public final InterstitiaAdBackUp activity;
    public final String adUnitId;
    public final PrefsHelper prefsHelper;

    public BackupAdLoadCallback(InterstitiaAdBackUp activity, String adUnitId, PrefsHelper prefsHelper) {
        this.activity  = activity;
        this.adUnitId = adUnitId;
        this.prefsHelper = prefsHelper;
    }

    @Override
    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
        Log.e("TAG", "backup ad loaded"+adUnitId);
        // The interstitialAd reference will be null until
        // an ad is loaded.
        activity.interstitialAd = interstitialAd;
        // The listeners are attached on load, before showAd can display the ad.
        activity.interstitialAd.setOnPaidEventListener(new BackupPaidEventListener(this));
        Log.d("TAG", "The Backup ad was loaded.");
        interstitialAd.setFullScreenContentCallback(new BackupFullScreenCallback(this));
    }

    @Override
    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

        // A failed load does not call onBackupAdClosed. interstitialAd stays null until loadAd2 is called
        // again.
        Log.e("TAG",loadAdError.getMessage());
        // Handle the error
        CutPasteApplication.fullScreenAdShowing = false;
        // Set the ad reference to null so you don't show the ad a second time.
        activity.interstitialAd = null;
        Log.e("TAG", "The Backup ad -  onAdFailedToLoad.");


    }
}
