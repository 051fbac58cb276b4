// Stand-in for the Google Mobile Ads SDK's VideoOptions. No ad video ever plays, so the options
// change nothing.
package com.google.android.gms.ads;

public final class VideoOptions {

    public static final class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
