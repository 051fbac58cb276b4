package com.bramerel.sharekit;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.common.PrefsHelper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * loadAd2 stores a loaded ad in interstitialAd, and the callbacks clear it. Subclasses decide in
 * onBackupAdClosed what to load next.
 */
public abstract class InterstitiaAdBackUp extends AppCompatActivity {

    public InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Initialize Google Mobile Ads SDK.
        MobileAds.initialize(
                this,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {

                    }
                });
    }

    public InterstitialAd getInterstitialAd(){
        return interstitialAd;
    }

    public void loadAd2(String unitId) {
        AdRequest adRequest = new AdRequest.Builder().build();
        PrefsHelper prefsHelper = new PrefsHelper(this);
        // The callback keeps this activity and unitId; the paid listener reports revenue under
        // that unitId.
        InterstitialAd.load(this, unitId, adRequest, new BackupAdLoadCallback(this, unitId, prefsHelper));
    }


    /**
     * Called when the ad was dismissed or failed to show.
     */
    public abstract void onBackupAdClosed();


    public void showAd() {
        // Does nothing until a load succeeds, and again after the ad is dismissed or fails to
        // show.
        if (interstitialAd != null) {
            interstitialAd.show(this);
        }
    }

}
