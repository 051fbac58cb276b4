package com.valvorix.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import app.promo.RemoteConfigManagerTest;

import com.bramerel.sharekit.AppOpenAdTest;
import com.bramerel.sharekit.CutPasteApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theLauncherOpensTheHomeScreenWithTheTermsDialogOnAFirstRun() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CutPasteApplication);
        CutPasteApplication app = (CutPasteApplication) RuntimeEnvironment.getApplication();
        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(CutPasteApplication.analytics);

        Activity activity = AppLauncher.launch();
        assertEquals(MainActivity.class, activity.getClass());
        List<View> windows = AppLauncher.windows(activity);
        View terms = windows.get(windows.size() - 1);
        assertTrue(AppLauncher.texts(terms).contains("Accept and Start"));
        assertTrue(terms.findViewById(R.id.startbutton).isShown());
        // Online with the splash ad on, the "Loading ad" dialog waits under the terms.
        assertTrue(AppLauncher.texts(windows.get(1)).contains("Loading ad"));

        // Each remote-config value is stored under its key (here the in-app defaults).
        assertEquals(20, RemoteConfigManagerTest.storedDefaults(activity));

        // The app observes the process: coming to the foreground asks for an app-open ad.
        AppOpenAdTest.foreground();
        assertEquals(activity, app.currentActivity);
        assertTrue(app.appOpenAdManager.loading);
    }
}
