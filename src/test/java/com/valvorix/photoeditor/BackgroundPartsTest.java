/*
 * Exercises the push-message service, the home screen's package-added handling and the job
 * service, none of which is opened from a screen. push hands one message intent to a freshly built
 * messaging service and reads back every notification the NotificationManager shadow holds, so a
 * later push in the same test sees whether earlier ones were replaced. The tests check the
 * channel, the title and body, the activity a tap opens and which promotion extras that tap
 * carries.
 */
package com.valvorix.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.firebase.jobdispatcher.JobParameters;
import com.valvorix.photoeditor.fcm.MyFirebaseMessagingService;
import com.valvorix.photoeditor.fcm.MyJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The parts that no screen opens, run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPartsTest {

    /**
     * Sent as the banner extra and expected back unchanged on the tap intent.
     */
    static final String BANNER = "https://promo.example/banner.png";

    /** Hands a push message to the messaging service; answers the notifications then showing. */
    static List<Notification> push(Intent message) {
        // The message intent is the service's start intent; create followed by startCommand, with
        // flags 0 and start id 1, delivers it.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        return shadowOf(notifications()).getAllNotifications();
    }

    static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @Test
    public void aPushWithANotificationPartIsShownOnTheDefaultChannelAndOpensTheHomeScreen() {
        // The gcm.notification title and body extras form the notification part; a message without
        // them shows nothing, as the next test checks.
        Notification shown = push(new Intent().putExtra("gcm.notification.title", "New")
                .putExtra("gcm.notification.body", "Frames for your photos")
                .putExtra("app_package_name", "com.example.frames").putExtra("app_banner_url", BANNER)).get(0);
        String channel = RuntimeEnvironment.getApplication().getString(R.string.default_notification_channel_id);
        assertEquals(channel, shown.getChannelId());
        assertNotNull(notifications().getNotificationChannel(channel));
        assertEquals("New", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Frames for your photos", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The content intent has to start an activity, and the intent it saved must name
        // MainActivity and carry both promotion extras.
        assertTrue(shadowOf(shown.contentIntent).isActivity());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("com.example.frames", tap.getStringExtra("app_package_name"));
        assertEquals(BANNER, tap.getStringExtra("app_banner_url"));
    }

    @Test
    public void aDataOnlyPushShowsNothingAndABannerNeedsItsPackage() {
        assertTrue(push(new Intent().putExtra("app_package_name", "com.example.frames")
                .putExtra("app_banner_url", BANNER)).isEmpty());

        // This plain push is replaced by the next one, so only one notification remains.
        push(new Intent().putExtra("gcm.notification.body", "First"));
        List<Notification> shown = push(new Intent().putExtra("gcm.notification.body", "Second")
                .putExtra("app_banner_url", BANNER));
        // One notification at a time: the newer replaces the older.
        assertEquals(1, shown.size());
        assertEquals("Second", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A banner URL sent without a package name reaches the tap as neither extra.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertNull(tap.getStringExtra("app_package_name"));
        assertNull(tap.getStringExtra("app_banner_url"));
    }

    @Test
    public void theTapOnTheNewestPushCarriesItsOwnPromotion() {
        push(new Intent().putExtra("gcm.notification.body", "Frames")
                .putExtra("app_package_name", "com.example.frames").putExtra("app_banner_url", BANNER));
        Notification shown = push(new Intent().putExtra("gcm.notification.body", "Stickers")
                .putExtra("app_package_name", "com.example.stickers")).get(0);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.example.stickers", tap.getStringExtra("app_package_name"));
        // The banner from the earlier push is not carried over to the newer push's tap.
        assertNull(tap.getStringExtra("app_banner_url"));
    }

    @Test
    public void whileTheHomeScreenRunsOnlyThePromotedAppsInstallIsCounted() throws Exception {
        MainActivity activity = MainActivityTest.laterStart();
        // The promoted package that installs are compared against.
        activity.getSharedPreferences("fcm_cross_promo_pref", 0).edit()
                .putString("appPackageNameFromFCM", "com.example.frames").commit();
        // Clears earlier log lines, so the count below sees only the events caused by the two
        // broadcasts.
        ShadowLog.clear();
        for (String added : new String[]{"com.example.other", "com.example.frames"}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                    Uri.parse("package:" + added)));
        }
        MainActivityTest.idle(0);
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // Two packages are added but only one analytics event is logged, because the unrelated
        // package is not counted.
        assertEquals(1, events.size());
        assertTrue(MainActivityTest.logged("item_name=installed"));
    }

    @Test
    public void theJobServiceEndsItsJobAtOnceAndDoesNotRescheduleIt() {
        MyJobService service = Robolectric.buildService(MyJobService.class).create().get();
        JobParameters job = new JobParameters() {
        };
        // false from onStartJob means no work is still running; false from onStopJob asks for no
        // reschedule.
        assertFalse(service.onStartJob(job));
        assertFalse(service.onStopJob(job));
    }
}
