/*
 * Reports each paid event of a loaded backup interstitial through the PrefsHelper and ad unit id
 * of the BackupAdLoadCallback that attached this listener.
 */
package com.bramerel.sharekit;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;

public class BackupPaidEventListener implements OnPaidEventListener {

    /**
     * Supplies prefsHelper and adUnitId, so revenue is logged under the unit the ad was loaded
     * for.
     */
    public final BackupAdLoadCallback adLoadCallback;

    public BackupPaidEventListener(BackupAdLoadCallback adLoadCallback) {
        this.adLoadCallback = adLoadCallback;
    }

    @Override
    public void onPaidEvent(@NonNull AdValue adValue) {
        adLoadCallback.prefsHelper.logPaidEvent(adValue, adLoadCallback.adUnitId);
        adLoadCallback.prefsHelper.recordAdValue(adValue);
    }
}
