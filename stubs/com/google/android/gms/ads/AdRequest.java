// Stand-in for the Google Mobile Ads SDK's AdRequest. The stand-in serves no ads, so a request
// carries nothing; every load answers ERROR_CODE_NO_FILL.
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
