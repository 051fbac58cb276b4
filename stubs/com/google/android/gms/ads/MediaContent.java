// Stand-in for the Google Mobile Ads SDK's MediaContent: only the getter the app reads.
package com.google.android.gms.ads;

public interface MediaContent {
    VideoController getVideoController();
}
