// Stand-in for the Google Mobile Ads SDK, which is not served here: only what WebviewActivity calls.
package com.google.android.gms.ads;

/** Ad events; each does nothing until overridden. */
public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }
}
