package com.bramerel.sharekit;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

public class BackupFullScreenCallback extends FullScreenContentCallback {

    public final BackupAdLoadCallback adLoadCallback;

    public BackupFullScreenCallback(BackupAdLoadCallback adLoadCallback) {
        this.adLoadCallback = adLoadCallback;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // Clearing the flag lets app open ads show again on the next foreground event.
        CutPasteApplication.fullScreenAdShowing = false;
        // Set the ad reference to null so you don't show the ad a second time.
        adLoadCallback.activity.interstitialAd = null;
        // The reference is cleared first, so showAd cannot show the used ad while a reload is
        // pending.
        adLoadCallback.activity.onBackupAdClosed();
        Log.e("TAG", "The Backup ad was dismissed.");
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        CutPasteApplication.fullScreenAdShowing = false;
        // Set the ad reference to null so you don't show the ad a second time.
        adLoadCallback.activity.interstitialAd = null;
        adLoadCallback.activity.onBackupAdClosed();
        Log.e("TAG", "The Backup ad failed to show.");
    }

    /**
     * Set while the interstitial is up so that returning to the foreground does not trigger an app
     * open ad.
     */
    @Override
    public void onAdShowedFullScreenContent() {
        // Called when the ad is shown.
        CutPasteApplication.fullScreenAdShowing = true;
        Log.e("TAG", "The Backup ad was shown.");
    }
}
