/*
 * Follows the analytics switch from the launcher menu through to storage. The preferences item
 * must start MivorioPreferencesActivity, and the activity is built from that same intent. Clicking
 * the switch must both write false under enable_analytics_fa and clear Analytics.analytics. The
 * static field is asserted to be non-null before the click, so the test proves that the click is
 * what cleared it.
 */
package net.mivorio.dev278432.app444400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void turningAnalyticsOffStoresTheChoiceAndStopsAnalytics() {
        Dashboard000 launcher = Robolectric.setupActivity(Dashboard000.class);
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        Intent opened = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(new ComponentName(launcher, MivorioPreferencesActivity.class), opened.getComponent());
        MivorioPreferencesActivity activity = Robolectric.buildActivity(MivorioPreferencesActivity.class, opened).setup().get();
        assertNotNull(Analytics.analytics);
        // The fragment sits in preferences_container, and the key given to findPreference must
        // match the stored key checked below.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.preferences_container);
        TwoStatePreference analytics = (TwoStatePreference) fragment.findPreference("enable_analytics_fa");

        analytics.performClick();

        // The default of true means a missing key would fail this check, so false must actually
        // have been written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("enable_analytics_fa", true));
        assertNull(Analytics.analytics);
    }
}
