/*
 * Sends ad requests through two fixed helper arrays. Banner requests go to the view helpers in
 * order until an enabled one attaches. Interstitial requests walk the interstitial helpers in
 * order: a loaded one is shown, and an unloaded one starts loading. Helpers call back
 * onInterstitialLoadFailed and onInterstitialClosed, which only log. resume resets every
 * interstitial helper, so the next showInterstitial finds them unloaded and starts fresh loads.
 */
package net.mivorio.dev278432.app444400;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * The app's one entry to ads. It holds every ad network's helpers and uses the enabled ones; the
 * NoOp helpers hold the places of networks this build has none of.
 */
public final class AdManager {

    /**
     * Tried in this order.
     */
    static final InterstitialHelperBase[] interstitialHelpers = {
            new AdMobInterstitial(AdConfig.ADMOB_INTERSTITIAL_UNIT_ID),
            new NoOpInterstitialOne(), new NoOpInterstitialTwo(), new NoOpInterstitialThree() };

    /**
     * attachBanner searches these in order, and AppInfo.getAdType reports the type of the first
     * enabled one.
     */
    static final ViewAdHelperBase[] viewHelpers = {
            new NoOpBannerHelper(), new NoOpNativeHelper(), new NoOpRewardHelper(), new NoOpViewHelper() };

    private AdManager() {
    }

    static boolean isPersonalizedAdsAllowed() {
        // Delegates entirely to ConsentChecker; this class keeps no consent state of its own.
        return ConsentChecker.isConsentGiven();
    }

    /**
     * Puts a banner into the screen's content-ad layout; false when no enabled helper attached one.
     */
    static boolean attachBanner(Activity activity, LinearLayout layout) {
        return attachBanner(activity, layout, AdConfig.AdPosition.CONTENT);
    }

    static boolean attachBanner(Activity activity, LinearLayout layout, AdConfig.AdPosition position) {
        if (layout == null) {
            return false;
        }
        for (ViewAdHelperBase helper : viewHelpers) {
            // attach is called only on enabled helpers; a helper that returns false lets the next
            // one try.
            if (helper.isEnabled() && helper.attach(activity, layout, position.ordinal())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the first loaded interstitial of the enabled helpers; the ones with none loaded start
     * loading one for the next time. False when nothing was shown.
     */
    static boolean showInterstitial(Activity activity) {
        for (InterstitialHelperBase helper : interstitialHelpers) {
            if (!helper.isEnabled()) {
                continue;
            }
            if (helper.isLoaded()) {
                // A loaded helper whose show fails falls through to the next helper instead of
                // ending the call.
                if (helper.show(activity)) {
                    return true;
                }
            } else {
                // initialize runs on every call while a helper is unloaded, so one call can start
                // loads on several helpers.
                helper.initialize(activity);
            }
        }
        return false;
    }

    /**
     * Resumes the ads when a screen comes back: the interstitials held are dropped, so fresh ones
     * are loaded.
     */
    static void resume() {
        for (InterstitialHelperBase helper : interstitialHelpers) {
            // isEnabled isn't checked, so disabled helpers are reset too.
            helper.reset();
        }
    }

    static void onInterstitialLoadFailed(InterstitialHelperBase helper) {
        Log.i("AdManager", "No interstitial of ad type " + helper.getType());
    }

    static void onInterstitialClosed(InterstitialHelperBase helper) {
        Log.i("AdManager", "Interstitial of ad type " + helper.getType() + " closed");
    }
}
