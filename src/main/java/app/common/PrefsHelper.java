package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdValue;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

/**
 * Writes the default SharedPreferences that the screens read, checks the connection, applies the
 * chosen language and reports paid ad events. CutPasteApplication builds one before any activity
 * exists, so context may be null; the paid-event pair then does nothing.
 */
public class PrefsHelper {
    public Context context;

    public PrefsHelper(Context context) {
        this.context = context;
    }

    public void saveValue(String key, String value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public void saveBoolean(String key, boolean value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Makes code ("en", "fr", ...) the default locale and the locale of this context's resources.
     */
    public void applyLanguage(String code) {
        Locale locale = new Locale(code);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * One analytics event per paid ad: its value in the currency's units, the currency and the ad
     * unit. Example: 2500 micros in USD log value 0.0025.
     */
    public void logPaidEvent(AdValue adValue, String unitId) {
        if (context == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putDouble(FirebaseAnalytics.Param.VALUE, adValue.getValueMicros() / 1000000.0d);
        params.putString(FirebaseAnalytics.Param.CURRENCY, adValue.getCurrencyCode());
        params.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, unitId);
        FirebaseAnalytics.getInstance(context).logEvent("paid_ad_impression", params);
    }

    /**
     * Adds the paid value to the running total kept under "total_ad_value_micros".
     */
    public void recordAdValue(AdValue adValue) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long total = prefs.getLong("total_ad_value_micros", 0L) + adValue.getValueMicros();
        prefs.edit().putLong("total_ad_value_micros", total).apply();
    }
}
