/*
 * Switches Firebase Analytics collection on or off for the whole app.
 */
package net.mivorio.dev278432.app444400;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Turns analytics collection on and off.
 */
final class AnalyticsManager {

    private AnalyticsManager() {
    }

    static void enable(Context context) {
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
    }

    /**
     * Stops collection; Analytics does nothing until it is enabled again.
     */
    static void disable() {
        // disable takes no Context, so it uses the application context; when that is null, only
        // the shared field below is cleared.
        Context context = MivorioApplication.getAppContext();
        if (context != null) {
            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(false);
        }
        // Clears the static Analytics.analytics field whether or not collection could be switched
        // off.
        Analytics.analytics = null;
    }
}
