// Stand-in for Firebase Remote Config: no server is reached, so fetchAndActivate fails when the
// device is offline, as the real fetch does, and otherwise completes with false (nothing new
// activated); getString answers the in-app defaults, read from the XML
// resource given to setDefaultsAsync (<defaultsMap><entry><key>k</key><value>v</value></entry>...).
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A single instance is kept and rebuilt whenever FirebaseApp.getInstance() returns a different
 * app; setDefaultsAsync replaces the defaults map under its lock and getString reads it under the
 * same lock, so the XML defaults are the only values getString can return.
 */
public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;
    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null || instance.app != FirebaseApp.getInstance()) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance());
        }
        return instance;
    }

    /**
     * The settings are ignored here and the task always succeeds, whereas the real client applies
     * them, such as the minimum fetch interval, to later fetches.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId)) {
            String tag = null, key = null, value = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(parser.getName())) {
                        if (key != null) {
                            read.put(key, value);
                        }
                        key = null;
                        value = "";
                    }
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (defaults) {
            defaults.clear();
            defaults.putAll(read);
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        ConnectivityManager network = app.getApplicationContext().getSystemService(ConnectivityManager.class);
        NetworkInfo info = network == null ? null : network.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return Tasks.forException(new IOException("The device is offline."));
        }
        return Tasks.forResult(false);
    }

    public String getString(String key) {
        synchronized (defaults) {
            String value = defaults.get(key);
            return value == null ? "" : value;
        }
    }
}
