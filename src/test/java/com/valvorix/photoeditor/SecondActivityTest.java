/*
 * Drives the pick screen through the Photos helpers and checks which editor each choice opens.
 * Before each test, AsyncTask work is routed to a paused executor, so the photo copy runs only
 * when Photos.choose calls runAll. The main looper is advanced by hand to get past the loading
 * pause. Each test answers the chooser with a file from the cache directory, then reads the next
 * app screen's intent.
 */
package com.valvorix.photoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Native graphics mode gives Bitmap, Canvas and PNG compression real pixel data, so the written
 * photos decode as images.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecondActivityTest {
    /**
     * Queued tasks run only on runAll; JUnit builds a new instance, and so a new executor, for
     * each test.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() {
        // Must run before any activity is built, or its AsyncTasks would not queue on background.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @Test
    public void autoCopiesTheChosenPhotoAndOpensTheEraserWithItAfterTheLoadingPause() throws Exception {
        File picked = Photos.write("picked.png", Photos.photo(true));
        SecondActivity second = Photos.secondFromHome();

        Photos.choose(second, R.id.auto1, picked, background);
        // The two waits bound the pause: no app screen has started by 1900 ms, and one has by 1900
        // + 2000 = 3900 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(Photos.nextScreen(second));
        Intent editor = Photos.editorAfterPause(second);

        assertEquals(EraserActivity.class.getName(), editor.getComponent().getClassName());
        File copy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ImagePicScope/temps.jpg");
        assertEquals(copy.getPath(), editor.getStringExtra("ImagePath"));
        // The copy is named .jpg yet must equal the PNG's bytes, so it is copied byte for byte,
        // not re-encoded.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
        assertTrue(second.isFinishing());
    }

    @Test
    public void belowApi29ManualOpensTheCutScreenWithThePickedFileItself() throws Exception {
        File picked = Photos.write("picked.png", Photos.photo(true));
        int sdk = Build.VERSION.SDK_INT;
        // The faked SDK level is restored in finally, so later tests in the same JVM see the real
        // one.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            SecondActivity second = Robolectric.buildActivity(SecondActivity.class).setup().get();
            Photos.choose(second, R.id.manual1, picked, background);
            Intent editor = Photos.editorAfterPause(second);

            assertEquals(photocutactivity.class.getName(), editor.getComponent().getClassName());
            // The extra names the picked file itself, with no copy made.
            assertEquals(picked.getPath(), editor.getStringExtra("ImagePath"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aFileThatIsNotAnImageIsRefusedAndOpensNothing() throws Exception {
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a picture".getBytes());
        }
        SecondActivity second = Robolectric.buildActivity(SecondActivity.class).setup().get();

        Photos.choose(second, R.id.auto1, text, background);

        assertEquals("Image format not supported 3...", ShadowToast.getTextOfLatestToast());
        // nextScreen skips the chooser's intent, so null here means no app screen was started.
        assertNull(Photos.editorAfterPause(second));
    }

    @Test
    public void withItsAdSwitchedOffEachModeOpensItsEditorAtOnce() throws Exception {
        File picked = Photos.write("picked.png", Photos.photo(true));
        // commit writes synchronously, so both screens built below already read "0".
        MainActivityTest.prefs().edit().putString("inter_image_pick_auto", "0")
                .putString("inter_image_pick_manual", "0").commit();
        int[] buttons = {R.id.auto1, R.id.manual1};
        Class<?>[] editors = {EraserActivity.class, photocutactivity.class};
        // Pass 0 pairs Auto with EraserActivity, pass 1 pairs Manual with photocutactivity. Each
        // pass builds a fresh screen because the last one finishes.
        for (int i = 0; i < 2; i++) {
            SecondActivity second = Robolectric.buildActivity(SecondActivity.class).setup().get();
            Photos.choose(second, buttons[i], picked, background);
            // No idling for the pause: the editor must already be started right after the copy.
            Intent editor = Photos.nextScreen(second);

            assertEquals(editors[i].getName(), editor.getComponent().getClassName());
            assertTrue(new File(editor.getStringExtra("ImagePath")).exists());
            assertTrue(second.isFinishing());
        }
    }
}
