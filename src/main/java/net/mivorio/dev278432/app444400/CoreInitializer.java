/*
 * Reads the analytics switch from the default shared preferences; it counts as on when it was
 * never set. The value is inverted before it is passed, so configureAnalytics receives true when
 * the preference is off.
 */
package net.mivorio.dev278432.app444400;

import android.support.v7.preference.PreferenceManager;

/**
 * Start-up work every run needs; runs once MivorioApplication.getAppContext() is set.
 */
final class CoreInitializer {

    private CoreInitializer() {
    }

    /**
     * Starts analytics unless the user turned it off in the preferences.
     */
    static void initialize(MivorioApplication app) {
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enable_analytics_fa", true);
        MivorioApplication.configureAnalytics(!enabled);
    }
}
