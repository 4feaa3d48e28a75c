/*
 * Attaches a change listener to the analytics switch of a preference fragment. The switch's new
 * value is inverted into an opt-out flag. Call it after the fragment has loaded its preference
 * XML, otherwise the key is not found and nothing is attached.
 */
package net.mivorio.dev278432.app444400;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Listeners for the preferences of R.xml.one_signal_preferences.
 */
public final class OneSignalPreferenceHelper {

    private OneSignalPreferenceHelper() {
    }

    /**
     * Hands a change of the analytics switch to MivorioApplication.configureAnalytics: off opts
     * out (and stores false), on starts analytics again.
     */
    public static void addListeners(PreferenceFragmentCompat fragment) {
        // Null when the fragment's hierarchy has no "enable_analytics_fa" key, and then nothing is
        // attached.
        Preference analytics = fragment.findPreference("enable_analytics_fa");
        if (analytics != null) {
            analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue must be a Boolean, so this key must belong to a two-state
                    // preference. Turning the switch off passes true.
                    MivorioApplication.configureAnalytics(!((Boolean) newValue));
                    // Returning true lets the preference store the new value.
                    return true;
                }
            });
        }
    }
}
