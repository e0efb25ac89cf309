// Stand-in for the Google Mobile Ads SDK, which is not served here: only what WebviewActivity calls.
package com.google.android.gms.ads;

/** A request for an ad; it carries nothing. */
public class AdRequest {
    public static class Builder {
        /**
         * The SDK's builder also collects targeting and test settings; this one only builds an
         * empty request.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
