package com.bramerel.sharekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.valvorix.photoeditor.MainActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App-open ads as the app asks for them each time it comes to the foreground. */
@RunWith(RobolectricTestRunner.class)
public class AppOpenAdTest {

    final CutPasteApplication app = (CutPasteApplication) RuntimeEnvironment.getApplication();

    /** An app-open ad as the ads SDK hands a filled one to the load callback. */
    static class LoadedAd extends AppOpenAd {
        Activity shownIn;
        int shows;
        FullScreenContentCallback callback;

        @Override
        public void show(Activity activity) {
            shownIn = activity;
            shows++;
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void setOnPaidEventListener(OnPaidEventListener listener) {
        }
    }

    /** The process comes back to the foreground, as its lifecycle reports it. */
    public static void foreground() {
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    /** The home screen after a start, its app-open request answered (no fill). */
    CutPasteApplication.AppOpenAdManager started() throws Exception {
        MainActivityTest.laterStart();
        MainActivityTest.idle(0);
        assertFalse(app.appOpenAdManager.loading);
        return app.appOpenAdManager;
    }

    static LoadedAd loaded(CutPasteApplication.AppOpenAdManager manager, long hoursAgo) {
        LoadedAd ad = new LoadedAd();
        manager.appOpenAd = ad;
        manager.loadTime = System.currentTimeMillis() - hoursAgo * 3600000;
        return ad;
    }

    @After
    public void noFullScreenAd() {
        CutPasteApplication.fullScreenAdShowing = false;
    }

    @Test
    public void aLoadedAdShowsOnTheNextForegroundAndTheNextOneLoadsAfterIt() throws Exception {
        CutPasteApplication.AppOpenAdManager manager = started();
        LoadedAd ad = loaded(manager, 0);
        foreground();
        assertTrue(app.loadingDialog.isShowing());
        MainActivityTest.idle(1000);
        assertSame(app.currentActivity, ad.shownIn);
        assertTrue(manager.showing);

        // Coming back while it shows neither shows it again nor loads another.
        foreground();
        assertFalse(manager.loading);

        ad.callback.onAdDismissedFullScreenContent();
        assertNull(manager.appOpenAd);
        assertFalse(manager.showing);
        assertFalse(app.loadingDialog.isShowing());
        assertTrue(manager.loading);
    }

    @Test
    public void comingBackAgainInTheSecondBeforeTheShowShowsTheAdOnceAndClosesItsDialog() throws Exception {
        LoadedAd ad = loaded(started(), 0);
        foreground();
        Dialog loading = app.loadingDialog;
        MainActivityTest.idle(500);
        foreground();
        MainActivityTest.idle(1000);
        assertEquals(1, ad.shows);
        ad.callback.onAdDismissedFullScreenContent();
        assertFalse(loading.isShowing());
    }

    @Test
    public void noAdOverAFullScreenAdNorWithTheSettingOffAndAnOldOneIsReplaced() throws Exception {
        CutPasteApplication.AppOpenAdManager manager = started();
        LoadedAd old = loaded(manager, 5);
        CutPasteApplication.fullScreenAdShowing = true;
        foreground();
        assertFalse(manager.loading);
        CutPasteApplication.fullScreenAdShowing = false;

        MainActivityTest.prefs().edit().putString("open_ad", "0").commit();
        foreground();
        assertFalse(manager.loading);
        app.appOpenAdManager = null; // as a start with the setting off leaves it
        foreground();
        assertNull(app.appOpenAdManager);

        // Over four hours old, the loaded ad is not shown; a fresh one is asked for.
        MainActivityTest.prefs().edit().putString("open_ad", "1").commit();
        app.appOpenAdManager = manager;
        foreground();
        assertTrue(manager.loading);
        MainActivityTest.idle(1000);
        assertNull(old.shownIn);
    }
}
