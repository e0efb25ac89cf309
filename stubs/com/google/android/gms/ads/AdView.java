// Stand-in for the Google Mobile Ads SDK, which is not served here: only what WebviewActivity calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/** The banner: a plain view that shows no ad; every load succeeds on the main looper. */
public class AdView extends View {
    private AdListener listener = new AdListener();

    /**
     * Attributes such as ad size and unit id go to View and are never read, unlike the SDK's
     * AdView.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /**
     * The request is ignored and every load succeeds; the SDK can call onAdFailedToLoad instead.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded());
    }
}
