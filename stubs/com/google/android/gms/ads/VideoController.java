// Stand-in for the Google Mobile Ads SDK's VideoController. No ad video ever plays, so the
// callbacks set on it are never called.
package com.google.android.gms.ads;

public final class VideoController {

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }
}
