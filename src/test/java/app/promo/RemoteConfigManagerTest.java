/*
 * Checks that the remote-config defaults reach the default shared preferences even when the fetch
 * cannot reach the network. storedDefaults walks the defaults XML and compares each value with the
 * stored string. The test removes the network, fetches, drains the main looper, and then expects a
 * "failed" log line and all 20 entries.
 */
package app.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valvorix.photoeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {

    /** Checks that each in-app default is stored under its own key; answers how many there are. */
    public static int storedDefaults(Context context) throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        XmlResourceParser xml = context.getResources().getXml(R.xml.remote_config_defaults);
        int keys = 0;
        String key = null;
        // The walk relies on each key tag coming before its value tag; nextText leaves the parser
        // on the end tag, so next() moves on to the following element.
        for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
            if (e == XmlPullParser.START_TAG && xml.getName().equals("key")) {
                key = xml.nextText();
            } else if (e == XmlPullParser.START_TAG && xml.getName().equals("value")) {
                // The key is the assertion message, so a mismatch names its entry; a missing
                // preference reads as null and fails.
                assertEquals(key, xml.nextText(), prefs.getString(key, null));
                keys++;
            }
        }
        return keys;
    }

    @Test
    public void aFailedFetchStillStoresEveryKey() throws Exception {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network the fetch has to fail.
        shadowOf(network).setActiveNetworkInfo(null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new RemoteConfigManager(activity).fetchRemoteConfig();
        // Runs the queued main-thread callbacks, so the failure is logged and the defaults are
        // written before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("ADS_CH").stream().anyMatch(item -> item.msg.equals("failed")));
        assertEquals(20, storedDefaults(activity));
    }
}
