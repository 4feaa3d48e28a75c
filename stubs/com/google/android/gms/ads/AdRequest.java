/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads, play-services-ads), which
 * can't be had here: only the builder calls the app makes. No ad network reads the request in this
 * build, so the builder keeps nothing.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        /**
         * The id is ignored here, whereas the real builder records it so that device gets test
         * ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        /**
         * The extras are dropped here, whereas the real builder keeps them for the named adapter's
         * network.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        /**
         * Always returns an empty request.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
