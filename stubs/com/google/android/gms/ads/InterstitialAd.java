/*
 * Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads, play-services-ads),
 * which can't be had here: only the members the app calls. It never loads an ad: every load
 * request is answered, on the main thread, with onAdFailedToLoad(ERROR_CODE_NO_FILL), so
 * isLoaded() stays false and show() shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    /**
     * The context is ignored here; the real class uses it to set up the ad.
     */
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Fixed at false, whereas the real one turns true after a successful load.
     */
    public boolean isLoaded() {
        return false;
    }

    public void loadAd(AdRequest adRequest) {
        Log.i("Ads", "No ad for unit " + adUnitId + ": no ad network in this build");
        // The failure arrives after loadAd returns, and adListener is read only when the Runnable
        // runs. A listener set right after loadAd is still called, and with none set the failure
        // is lost.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void show() {
        // The warning is logged on every call, since no load ever succeeds.
        Log.w("Ads", "The interstitial has not loaded yet");
    }
}
