/*
 * Fetches Firebase Remote Config and copies twenty named string values into local storage through
 * PrefsHelper. The constructor initializes Firebase and gets the shared Remote Config instance, so
 * it must run before fetchRemoteConfig. fetchRemoteConfig is asynchronous and does its work in a
 * completion listener tied to the activity. Every key is read and saved on both success and
 * failure, so a save is attempted for each key whether or not the server was reached.
 */
package app.promo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.common.PrefsHelper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import com.valvorix.photoeditor.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class RemoteConfigManager {

    public Activity activity;
    public String adChannelTag = "ADS_CH";
    public PrefsHelper adHelper;
    public FirebaseRemoteConfig remoteConfig;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * initializeApp runs before getInstance, because the Remote Config instance needs an
     * initialized default app. PrefsHelper is built with the same activity.
     */
    public RemoteConfigManager(Activity activity) {
        this.activity = activity;
        FirebaseApp.initializeApp(activity);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        prefsEditor = prefs.edit();
        remoteConfig = FirebaseRemoteConfig.getInstance();
        adHelper = new PrefsHelper(this.activity);
    }

    public void fetchRemoteConfig() {
        // A zero minimum interval lets every fetch reach the server instead of being answered from
        // Remote Config's throttled local copy.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        // Defaults come from the remote_config_defaults XML resource, so getString below returns
        // those values for any key the server does not send.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Passing the activity scopes the listener to it: if the activity stops before the task
        // finishes, the listener is removed and nothing is saved.
        remoteConfig.fetchAndActivate().addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    // The Boolean is true when newly fetched values were activated and false when
                    // the active set was already current; it is only logged.
                    boolean updated = task.getResult();
                    Log.d(adChannelTag, "oncomplete remote config: " + updated);
                } else {
                    Log.e(adChannelTag, "failed");
                }

                // Runs on success and failure alike, so the saved values are whatever
                // remoteConfig.getString returns at this point.
                String loadingad = remoteConfig.getString("loadingad");
                String inter_splash = remoteConfig.getString("inter_splash");
                String native_start_back = remoteConfig.getString("native_start_back");
                String native_language = remoteConfig.getString("native_language");
                String native_home = remoteConfig.getString("native_home");
                String open_ad = remoteConfig.getString("open_ad");
                String languageselection = remoteConfig.getString("languageselection");
                String crosspromo_home = remoteConfig.getString("crosspromo_home");
                String crosspromo_share = remoteConfig.getString("crosspromo_share");
                String inter_manual_eraser_done = remoteConfig.getString("inter_manual_eraser_done");
                String inter_auto_manual_eraser_done = remoteConfig.getString("inter_auto_manual_eraser_done");
                String inter_image_cut_back = remoteConfig.getString("inter_image_cut_back");
                String inter_image_pick_auto = remoteConfig.getString("inter_image_pick_auto");
                String inter_image_pick_manual = remoteConfig.getString("inter_image_pick_manual");
                String inter_background_done = remoteConfig.getString("inter_background_done");
                String inter_background_back = remoteConfig.getString("inter_background_back");
                String native_image_cut = remoteConfig.getString("native_image_cut");
                String native_background = remoteConfig.getString("native_background");
                String native_share = remoteConfig.getString("native_share");
                // rateus_interval is read and saved as a raw string like the rest; no number
                // parsing happens here.
                String rateus_interval = remoteConfig.getString("rateus_interval");

                // Each value is passed to saveValue under the same name as its Remote Config key.
                adHelper.saveValue("loadingad", loadingad, activity);
                adHelper.saveValue("open_ad", open_ad, activity);
                adHelper.saveValue("inter_splash", inter_splash, activity);
                adHelper.saveValue("native_start_back", native_start_back, activity);
                adHelper.saveValue("native_home", native_home, activity);
                adHelper.saveValue("native_language", native_language, activity);
                adHelper.saveValue("languageselection", languageselection, activity);
                // CrossPromoController reads "crosspromo_home" from the default preferences and
                // treats "0" as off.
                adHelper.saveValue("crosspromo_home", crosspromo_home, activity);
                adHelper.saveValue("crosspromo_share", crosspromo_share, activity);
                adHelper.saveValue("inter_manual_eraser_done", inter_manual_eraser_done, activity);
                adHelper.saveValue("inter_auto_manual_eraser_done", inter_auto_manual_eraser_done, activity);
                adHelper.saveValue("inter_image_cut_back", inter_image_cut_back, activity);
                adHelper.saveValue("inter_image_pick_auto", inter_image_pick_auto, activity);
                adHelper.saveValue("inter_image_pick_manual", inter_image_pick_manual, activity);
                adHelper.saveValue("inter_background_done", inter_background_done, activity);
                adHelper.saveValue("inter_background_back", inter_background_back, activity);
                adHelper.saveValue("native_image_cut", native_image_cut, activity);
                adHelper.saveValue("native_background", native_background, activity);
                adHelper.saveValue("native_share", native_share, activity);
                adHelper.saveValue("rateus_interval", rateus_interval, activity);

                // These log lines print the saved values at error level under "TAG";
                // languageselection is saved but not logged.
                Log.e("TAG", "loadingad remote val: " + loadingad);
                Log.e("TAG", "open_ad: " + open_ad);
                Log.e("TAG", "native_home: " + native_home);
                Log.e("TAG", "native_start_back: " + native_start_back);
                Log.e("TAG", "inter_splash: " + inter_splash);
                Log.e("TAG", "native_language: " + native_language);
                Log.e("TAG", "native_start_back: " + native_start_back);
                Log.e("TAG", "crosspromo_home: " + crosspromo_home);
                Log.e("TAG", "crosspromo_share: " + crosspromo_share);
                Log.e("TAG", "inter_manual_eraser_done: " + inter_manual_eraser_done);
                Log.e("TAG", "inter_auto_manual_eraser_done: " + inter_auto_manual_eraser_done);
                Log.e("TAG", "inter_image_cut_back: " + inter_image_cut_back);
                Log.e("TAG", "inter_image_pick_auto: " + inter_image_pick_auto);
                Log.e("TAG", "inter_image_pick_manual: " + inter_image_pick_manual);
                Log.e("TAG", "inter_background_done: " + inter_background_done);
                Log.e("TAG", "inter_background_back: " + inter_background_back);
                Log.e("TAG", "native_image_cut: " + native_image_cut);
                Log.e("TAG", "native_background: " + native_background);
                Log.e("TAG", "native_share: " + native_share);
                Log.e("TAG", "rateus_interval: " + rateus_interval);
            }
        });
    }
}
