// Stand-in for the Google Mobile Ads SDK, which is not served here: only what WebviewActivity calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A full-screen ad that displays nothing: a load succeeds on the main looper, show opens and closes it at once. */
public class InterstitialAd {
    private AdListener listener = new AdListener();
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /**
     * The unit id is dropped, so loadAd works without one, unlike the SDK, which throws when it is
     * unset.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /**
     * Always succeeds and ignores the request, where the SDK may report onAdFailedToLoad.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            listener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Both events fire at once with nothing displayed, even when no ad is loaded; in the SDK,
     * onAdClosed waits for the user to close the ad.
     */
    public void show() {
        loaded = false;
        listener.onAdOpened();
        listener.onAdClosed();
    }
}
