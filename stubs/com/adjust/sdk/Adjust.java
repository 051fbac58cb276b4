// Stand-in for the Adjust SDK: trackAdRevenue writes the record to the log (tag Adjust) instead
// of sending it.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        Log.i("Adjust", "Ad revenue from " + adRevenue.source + ": " + adRevenue.revenue + " " + adRevenue.currency);
    }
}
