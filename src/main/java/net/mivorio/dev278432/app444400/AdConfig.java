/*
 * Holds ad constants: the interstitial unit id given to AdMobInterstitial, and the banner position
 * enum.
 */
package net.mivorio.dev278432.app444400;

/**
 * Ad settings of the app.
 */
public final class AdConfig {

    /**
     * AdMob unit of the interstitial (Google's test unit).
     */
    static final String ADMOB_INTERSTITIAL_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    private AdConfig() {
    }

    /**
     * Where on a screen a banner goes.
     */
    public enum AdPosition {
        /**
         * The only position; AdManager passes its ordinal, 0, to each view helper's attach.
         */
        CONTENT
    }
}
