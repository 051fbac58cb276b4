package com.valvorix.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.bramerel.sharekit.CutPasteApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theLauncherOpensTheHomeScreenWithTheTermsDialogOnAFirstRun() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CutPasteApplication);

        Activity activity = AppLauncher.launch();
        assertEquals(MainActivity.class, activity.getClass());
        List<View> windows = AppLauncher.windows(activity);
        View terms = windows.get(windows.size() - 1);
        assertTrue(AppLauncher.texts(terms).contains("Accept and Start"));
        assertTrue(terms.findViewById(R.id.startbutton).isShown());
    }
}
