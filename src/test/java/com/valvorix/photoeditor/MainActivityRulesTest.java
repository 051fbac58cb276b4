/*
 * Robolectric tests for MainActivity behaviour that depends on timing, API level, intent extras
 * and ad callbacks: the loading-overlay timer, storage permission requests at each SDK level, the
 * cross-promo dialog from a new intent, and the order in which two splash interstitial loads
 * answer. They rely on the static helpers prefs, laterStart and idle from MainActivityTest.
 * SDK_INT is overwritten by reflection and put back to 35 in a finally block. The HeldLoads shadow
 * keeps ad load callbacks unanswered so the test can answer them in any order.
 */
package com.valvorix.photoeditor;

import static com.valvorix.photoeditor.MainActivityTest.idle;
import static com.valvorix.photoeditor.MainActivityTest.laterStart;
import static com.valvorix.photoeditor.MainActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityRulesTest {

    public static void sdk(int level) {
        // Writes the static field in this JVM, so every check of SDK_INT follows the given level
        // until it is written again; callers must restore it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    static String startedClass(android.app.Activity activity) {
        // Consumes the next started intent; if none was started, getNextStartedActivity returns
        // null and this throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void loadingTimerEndsTheWaitUnlessAnAdWasMarkedLoaded() throws Exception {
        prefs().edit().putBoolean("languageOnce", false).commit();
        MainActivity activity = laterStart();
        // Set after start, so only the timer started in the loop reads 3000 ms: at 2500 ms the
        // overlay is still up, and at 3500 ms it is hidden only when no ad was marked loaded.
        prefs().edit().putString("loadingad", "3000").commit();
        for (boolean loaded : new boolean[]{false, true}) {
            // Each pass resets both flags and shows the overlay again, so the two cases start
            // alike.
            activity.adLoaded = loaded;
            activity.loadingTimedOut = false;
            activity.ad_loading_layout2.setVisibility(View.VISIBLE);
            activity.startLoadingTimer();
            idle(2500);
            assertEquals(View.VISIBLE, activity.ad_loading_layout2.getVisibility());
            idle(1000);
            assertEquals(loaded, activity.ad_loading_layout2.getVisibility() == View.VISIBLE);
            assertEquals(!loaded, activity.loadingTimedOut);
        }
    }

    @Test
    public void startAsksForStoragePermissionsByApiLevel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = laterStart();
        try {
            // Below 29: both storage permissions, asked together with request code 1.
            sdk(28);
            activity.startButton.performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(1, request.requestCode);
            assertEquals(Arrays.asList(MainActivity.storagePermissions[0], MainActivity.storagePermissions[1]),
                    Arrays.asList(request.requestedPermissions));
            shadowOf(app).grantPermissions(MainActivity.storagePermissions);
            idle(1000);
            activity.startButton.performClick();
            assertEquals(SecondActivity.class.getName(), startedClass(activity));

            // 29 to 32: READ_EXTERNAL_STORAGE through Dexter's own activity.
            sdk(30);
            shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            idle(1000);
            activity.startButton.performClick();
            Intent dexter = shadowOf(activity).getNextStartedActivity();
            assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
            DexterActivity asking = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
            request = shadowOf(asking).getLastRequestedPermission();
            assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            // -1 is PackageManager.PERMISSION_DENIED; the denial must lead to the settings prompt.
            asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
            idle(0);
            assertTrue(MainActivityTest.askedForSettings());

            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            idle(1000);
            activity.startButton.performClick();
            assertEquals(SecondActivity.class.getName(), startedClass(activity));
        } finally {
            // Restores the level so the changed static field does not affect later tests in the
            // same JVM.
            sdk(35);
        }
    }

    @Test
    public void aNewIntentShowsThePromoOnlyWithBothExtras() throws Exception {
        MainActivity activity = laterStart();
        // Counted first because dialogs shown during start remain in the list; the package extra
        // alone must add none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Intent promo = new Intent().putExtra("app_package_name", "com.example.frames");
        activity.onNewIntent(promo);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // With the banner extra added, the dialog shows and the package name is stored in
        // fcm_cross_promo_pref.
        activity.onNewIntent(promo.putExtra("app_banner_url", "http://127.0.0.1:9/banner.png"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("com.example.frames",
                activity.getSharedPreferences("fcm_cross_promo_pref", 0).getString("appPackageNameFromFCM", null));
    }

    /** Interstitial loads held unanswered, for the test to answer in the order it chooses. */
    @Implements(InterstitialAd.class)
    public static class HeldLoads {
        /**
         * Static, so it outlives a test; the test clears it before each start. Index 0 is the
         * primary load and index 1 the backup, in the order the activity requests them.
         */
        static final List<InterstitialAdLoadCallback> loads = new ArrayList<>();

        @Implementation
        protected static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
            // Only records the callback; no load request is made, and nothing answers until the
            // test calls it.
            loads.add(callback);
        }
    }

    /** An interstitial as the ads SDK hands a filled one to the load callback. */
    static class LoadedAd extends InterstitialAd {
        /**
         * The activity passed to show, or null if it was never shown.
         */
        Activity shownIn;

        @Override
        public void show(Activity activity) {
            shownIn = activity;
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        }

        @Override
        public void setOnPaidEventListener(OnPaidEventListener listener) {
        }
    }

    @Test
    @Config(shadows = HeldLoads.class, instrumentedPackages = "com.google.android.gms.ads.interstitial")
    public void splashAdsEndTheWaitOrShowWhicheverAnswersFirst() throws Exception {
        prefs().edit().putBoolean("languageOnce", false).commit();
        LoadAdError noFill = new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.");
        // The backup fails before the primary: the overlay goes at once.
        HeldLoads.loads.clear();
        MainActivity activity = laterStart();
        HeldLoads.loads.get(1).onAdFailedToLoad(noFill);
        HeldLoads.loads.get(0).onAdFailedToLoad(noFill);
        // With both loads failed the overlay is GONE at once, with no idling needed.
        assertEquals(View.GONE, activity.ad_loading_layout2.getVisibility());

        // The primary fills, then the backup fails before the primary's delayed show.
        HeldLoads.loads.clear();
        activity = laterStart();
        LoadedAd ad = new LoadedAd();
        HeldLoads.loads.get(0).onAdLoaded(ad);
        HeldLoads.loads.get(1).onAdFailedToLoad(noFill);
        // The primary's show is delayed, so half a second is idled before checking that it was
        // shown in this activity.
        idle(500);
        assertSame(activity, ad.shownIn);
    }
}
