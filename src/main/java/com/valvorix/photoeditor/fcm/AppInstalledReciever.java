package com.valvorix.photoeditor.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.promo.AppConstants;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Registered by MainActivity for added packages. When the added package is the app that the last
 * promotion message named (MainActivity keeps it as "appPackageNameFromFCM"), the install is
 * logged as the counterpart of the banner's "clicked" event.
 */
public class AppInstalledReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The data is "package:<name>".
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        String packageName = data.getSchemeSpecificPart();
        String promoted = context.getSharedPreferences(AppConstants.promoPrefsName, Context.MODE_PRIVATE)
                .getString("appPackageNameFromFCM", null);
        if (packageName.equals(promoted)) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, packageName);
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "installed");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
            FirebaseAnalytics.getInstance(context).logEvent("select_content", params);
        }
    }
}
