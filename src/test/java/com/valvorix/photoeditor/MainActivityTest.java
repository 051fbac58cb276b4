/*
 * Drives MainActivity under Robolectric through the start-up jobs a new user meets: the terms
 * dialog and splash ad flow, the language screen, cross-promotion fetched over HTTP, the menu, the
 * image and notification permission requests, the exit dialog and push promos. Its static helpers
 * are also shared with other tests. prefs() reads the default preferences, and laterStart() marks
 * the terms as accepted before launching. idle() and waitFor() advance the main looper's clock.
 * serve() starts an in-process server and points the JVM-wide "promo.base.url" property at it.
 * Tests that start a server keep it in the field, so the @After method can stop it and clear the
 * property before the next test.
 */
package com.valvorix.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The home screen's jobs, each run from the app's start as a new user meets it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The pages the terms dialog's links and the menu's items must open, compared with the data
     * string of the started ACTION_VIEW intent.
     */
    static final String PRIVACY = "https://photoeditor.example/p/privacy-policy.html";
    static final String TERMS = "https://photoeditor.example/p/terms-and-conditions.html";
    /**
     * Set only by tests that call serve(); otherwise it stays null, and stopServer checks for that
     * before stopping.
     */
    HttpServer server;

    @After
    public void stopServer() {
        // Cleared on every run, because a test may set the property by hand as well as through
        // serve().
        System.clearProperty("promo.base.url");
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The default preferences, where the terms, language, ad and permission flags read and written
     * below live.
     */
    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A start after the terms were accepted on an earlier one. */
    public static MainActivity laterStart() throws Exception {
        // false here is the value the first test shows the start button writes, so this launch
        // skips the terms dialog.
        prefs().edit().putBoolean("termsncondonce", false).commit();
        return (MainActivity) AppLauncher.launch();
    }

    /**
     * Polls up to 500 times, sleeping 10 ms of real time and moving the looper clock 10 ms on each
     * pass, so about 5 s of each may pass; the final assert fails the test if the condition never
     * held.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10); // also the clock that background loopers (Picasso's) wait on
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the main looper's work due within ms, moving the clock. */
    public static void idle(long ms) {
        // idleFor runs tasks posted with delays up to ms from now; idle(0) runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static boolean askedForSettings() {
        // Gathers the texts in the newest dialog's view tree and looks for the "Need Permissions"
        // title.
        return AppLauncher.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Need Permissions");
    }

    public static String opened(Activity activity) {
        // getNextStartedActivity removes the oldest unread started intent, so each call consumes
        // one; if nothing was started the returned intent is null and the next line throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /**
     * Serves the files under stubs/ at the promo host's paths (404 for a missing one), or the bytes
     * given for any path.
     */
    public static HttpServer serve(byte[] any, List<String> asked) throws Exception {
        // Port 0 lets the system pick a free port, read back when the property is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path is recorded before the answer, so tests can see requests that end in a 404.
            asked.add(exchange.getRequestURI().getPath());
            // The request path begins with a slash, and Paths.get joins it under the relative
            // stubs directory.
            Path file = Paths.get("stubs", exchange.getRequestURI().getPath());
            // A 404 only when no fixed body was given; with any set, every path gets those same
            // bytes.
            if (any == null && !Files.isRegularFile(file)) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = any != null ? any : Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The base URL ends in a slash, which lets a test append a further prefix such as
        // "moved/".
        System.setProperty("promo.base.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    @Test
    public void termsStartButtonRunsTheSplashFlowAndItsLinksOpenThePages() throws Exception {
        // No terms flag is set yet, so this first launch shows the terms dialog.
        MainActivity activity = (MainActivity) AppLauncher.launch();
        TextView text = activity.termsDialog.findViewById(R.id.termstext);
        // The text holds two clickable spans: the first opens the terms and the second the privacy
        // policy.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        links[0].onClick(text);
        assertEquals(TERMS, opened(activity));
        links[1].onClick(text);
        assertEquals(PRIVACY, opened(activity));

        activity.termsDialog.findViewById(R.id.startbutton).performClick();
        // Runs the work the start button posted, after which both dialogs are closed and the
        // accepted flag is stored.
        idle(0);
        assertFalse(prefs().getBoolean("termsncondonce", true));
        assertFalse(activity.termsDialog.isShowing() || activity.loadingDialog.isShowing());
        assertEquals("inter2AdFailed", activity.interBackupStatus);
        // A second launch reads the stored flag and creates no terms dialog.
        assertNull(((MainActivity) AppLauncher.launch()).termsDialog);
    }

    @Test
    public void splashFlowWithNoFillEndsInTheLanguageCheck() throws Exception {
        prefs().edit().putBoolean("termsncondonce", false).putBoolean("languageOnce", false).commit();
        // Only create() is run, so the loading overlay can be checked before the looper runs any
        // posted step.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(View.VISIBLE, activity.ad_loading_layout2.getVisibility());
        idle(0);
        // Once the posted steps run, the primary ad is marked ready, the backup interstitial
        // records its failure and the overlay is hidden.
        assertTrue(activity.primaryAdReady);
        assertEquals("inter2AdFailed", activity.interBackupStatus);
        assertEquals(View.GONE, activity.ad_loading_layout2.getVisibility());

        // With the splash ad off, the language check runs at once and no ad is asked for.
        prefs().edit().putString("inter_splash", "0").putString("languageselection", "1")
                .putBoolean("languageOnce", true).commit();
        // inter_splash "0" turns the splash ad off, so interBackupStatus stays null after the
        // looper runs.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.langLay).getVisibility());
        idle(0);
        assertNull(activity.interBackupStatus);
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp")
    public void languageScreenSavesAndAppliesTheChosenLanguageOnce() throws Exception {
        // languageOnce is unset here, and the language screen is shown.
        MainActivity activity = laterStart();
        View screen = activity.findViewById(R.id.langLay);
        assertEquals(View.VISIBLE, screen.getVisibility());
        RecyclerView list = activity.findViewById(R.id.recycler_language);
        // findViewHolderForAdapterPosition gives null for rows not laid out; the layout pass and
        // the tall screen qualifier let row 3 exist.
        idle(100);
        assertEquals(13, list.getAdapter().getItemCount());
        View french = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("French", ((TextView) french.findViewById(R.id.language_name)).getText().toString());
        assertNotNull(((ImageView) french.findViewById(R.id.img_flag)).getDrawable());

        // One click stores the language code and both position keys, and changes the activity's
        // locale at once.
        french.findViewById(R.id.radio_button).performClick();
        assertEquals("fr", prefs().getString("languageToLoad", null));
        assertEquals(3, prefs().getInt("radiobtnpositionlang", -1));
        assertEquals(3, prefs().getInt("radiobtnposition", -1));
        assertEquals("fr", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());

        activity.findViewById(R.id.donelang).performClick();
        assertEquals(View.GONE, screen.getVisibility());
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        // A new start with the same preferences keeps the language screen hidden, so its choice
        // persists.
        assertEquals(View.GONE, laterStart().findViewById(R.id.langLay).getVisibility());
    }

    @Test
    public void crossPromotionShowsThePhotoAppsFromTheHostAndOpensTheirStorePages() throws Exception {
        // A null body makes the server answer from the stubs directory.
        server = serve(null, new ArrayList<>());
        MainActivity activity = laterStart();
        RecyclerView grid = activity.findViewById(R.id.recycler_view_crosspromtion);
        SharedPreferences user = activity.getSharedPreferences("user", 0);
        // The adapter and the stored version are set at different times, so the wait holds until
        // both are there.
        waitFor(() -> grid.getAdapter() != null && user.getInt("fbPhotVersion", 0) == 1);
        assertEquals(1, user.getInt("fbhealthwVersion", 0));
        // The fetched JSON is cached in the "user" preferences under json_string.
        assertTrue(user.getString("json_string", "").contains("\"com.valvorix.photoeditor\""));
        assertTrue(grid.isShown());
        // A three-column grid holding two apps.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(2, grid.getAdapter().getItemCount());

        // Lays out the rows so that row 0 has a view holder.
        idle(100);
        View first = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Collage Maker", ((TextView) first.findViewById(R.id.tvCrossPromoFirst)).getText().toString());
        first.findViewById(R.id.urlLayout).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.collagemaker", opened(activity));
    }

    @Test
    public void anErrorAnswerToTheVersionRequestIsPassedOverAndALaterAnswerIsStored() throws Exception {
        // The server's handler thread adds paths while the test thread reads them, hence a
        // concurrent list.
        List<String> asked = new CopyOnWriteArrayList<>();
        server = serve(null, asked);
        String host = System.getProperty("promo.base.url");
        // The prefix moves every request under moved/, where the test expects the version request
        // to get an error answer.
        System.setProperty("promo.base.url", host + "moved/");
        MainActivity activity = laterStart();
        SharedPreferences user = activity.getSharedPreferences("user", 0);
        // Waits only until the version request has been made, not for any stored result.
        waitFor(() -> asked.toString().contains("moved/mobilestores/https/cross_promo_photoapps/verison.json"));
        System.setProperty("promo.base.url", host);
        // The property is restored before this second fetch, which then reaches the stubs and
        // stores version 1.
        activity.fetchAppVersion();
        waitFor(() -> user.getInt("fbPhotVersion", 0) == 1);
    }

    @Test
    public void menuPopupOpensThePrivacyPolicyAndTheTerms() throws Exception {
        MainActivity activity = laterStart();
        String[] pages = {PRIVACY, TERMS};
        // Item 0 opens the privacy policy and item 1 the terms; the popup is reopened and its
        // ListView is taken from the newest popup window on each pass.
        for (int item = 0; item < 2; item++) {
            activity.menuButton.performClick();
            ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            menu.performItemClick(null, item, 0);
            assertEquals(pages[item], opened(activity));
        }
    }

    @Test
    public void startAsksForTheImagesAndOpensTheEditorOnceGranted() throws Exception {
        MainActivity activity = laterStart();
        activity.startButton.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The runner's SDK is 35 (the level other tests restore), where the image permission asked
        // for is READ_MEDIA_IMAGES.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);
        // A denial is fed straight into the result callback, and it leads to the dialog that asks
        // the user to open settings.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(askedForSettings());

        // Once the permission is granted, the second press starts SecondActivity without asking
        // again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        idle(1000);
        activity.startButton.performClick();
        assertEquals(SecondActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Presses a button that exits, with System.exit blocked. */
    static void pressExpectingExit(View button) {
        // A SecurityManager whose checkExit throws turns System.exit in the click handler into a
        // SecurityException instead of stopping the JVM; checkPermission allows everything else,
        // including resetting the manager in the finally block.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException();
            }
        });
        try {
            button.performClick();
            // Reached only if the click returned without exiting; an AssertionError is not caught
            // by the SecurityException clause.
            throw new AssertionError("no exit");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void backHidesTheAdOverlayThenAsksBeforeExitAndKeysClearTheTemporaryFolders() throws Exception {
        // languageOnce false keeps the language screen off, so back reaches the overlay and exit
        // handling.
        prefs().edit().putBoolean("languageOnce", false).commit();
        MainActivity activity = laterStart();
        // One folder on external storage and one in the cache, each given content so their removal
        // is visible.
        File cutPics = new File(Environment.getExternalStorageDirectory(), "CutPaste/CutPics");
        File cropped = new File(activity.getCacheDir(), "CutPaste/CropedImage");
        assertTrue(new File(cutPics, "a").mkdirs() && cropped.mkdirs() && new File(cropped, "b.png").createNewFile());

        activity.ad_loading_layout2.setVisibility(View.VISIBLE);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While the overlay is visible, back only hides it; the same key press also removes both
        // folders.
        activity.dispatchKeyEvent(back);
        assertEquals(View.GONE, activity.ad_loading_layout2.getVisibility());
        assertFalse(cutPics.exists() || cropped.exists());

        // Each pass opens the exit dialog with another back press and expects its No or Yes button
        // to exit.
        for (int button : new int[]{R.id.btnNo, R.id.btnYes}) {
            activity.dispatchKeyEvent(back);
            pressExpectingExit(ShadowDialog.getLatestDialog().findViewById(button));
            assertTrue(activity.isFinishing());
        }
        // One of the two buttons also opens the publisher's store search; that intent is read once
        // both have run.
        assertEquals("http://market.android.com/search?q=pub:Example+Apps+Publisher", opened(activity));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pushPromoShowsTheBannerOpensItsAppAndCountsTheInstall() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 20 x 20 PNG that the server returns for every path, including the banner URL.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server = serve(png.toByteArray(), new ArrayList<>());
        // The push message, as the messaging service gets it, and the start its notification makes.
        Intent message = new Intent().putExtra("gcm.notification.title", "New")
                .putExtra("app_package_name", "com.example.frames")
                .putExtra("app_banner_url", System.getProperty("promo.base.url") + "banner.png");
        // Runs the message through the messaging service and takes the intent that the first
        // notification's content intent would start.
        Intent start = shadowOf(BackgroundPartsTest.push(message).get(0).contentIntent).getSavedIntent();

        prefs().edit().putBoolean("termsncondonce", false).commit();
        // Launched with the notification's intent, the activity shows the promo dialog.
        MainActivity activity = (MainActivity) AppLauncher.launch(start);
        Dialog promo = ShadowDialog.getLatestDialog();
        // The banner is loaded off the main thread, so the wait holds until the close button is
        // shown.
        waitFor(() -> promo.findViewById(R.id.ad_close).isShown());
        // The banner, resized by Picasso to the screen's width (the error image is not).
        assertEquals(activity.screenWidth, ((ImageView) promo.findViewById(R.id.image)).getDrawable().getIntrinsicHeight());
        assertEquals("com.example.frames", activity.getSharedPreferences("fcm_cross_promo_pref", 0)
                .getString("appPackageNameFromFCM", null));

        promo.findViewById(R.id.image).performClick();
        assertEquals("market://details?id=com.example.frames", opened(activity));
        assertFalse(promo.isShowing());
        assertTrue(logged("item_name=clicked"));

        // Clears the log so that only events after the install broadcast are searched.
        ShadowLog.clear();
        // A package-added broadcast for the promoted app makes the app log the install event.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.example.frames")));
        idle(0);
        assertTrue(logged("item_name=installed"));
    }

    /** Whether analytics logged a select_content event for the promoted app with this detail. */
    static boolean logged(String detail) {
        // Matches entries under the FirebaseAnalytics tag that hold all three pieces of text.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(item -> item.msg.contains("select_content")
                && item.msg.contains("item_id=com.example.frames") && item.msg.contains(detail));
    }

    @Test
    public void notificationPermissionIsAskedOnceFromApi33() throws Exception {
        try {
            // At SDK 32 no notification permission is asked; the finally block restores 35 even if
            // the assertion fails, so later tests do not run at 32.
            MainActivityRulesTest.sdk(32);
            assertNull(shadowOf(laterStart()).getLastRequestedPermission());
        } finally {
            MainActivityRulesTest.sdk(35);
        }
        MainActivity activity = laterStart();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // Even a denial sets notification_req, so the following start asks for nothing.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle(0);
        assertTrue(prefs().getBoolean("notification_req", false));

        assertNull(shadowOf(laterStart()).getLastRequestedPermission());
    }
}
