/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads, play-services-ads), which
 * can't be had here: only the callbacks the app overrides.
 */
package com.google.android.gms.ads;

/**
 * The real AdListener has more callbacks, such as onAdClicked and onAdLeftApplication; these four
 * have empty bodies in both.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
