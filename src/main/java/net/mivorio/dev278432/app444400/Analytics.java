/*
 * Routes screen names and events to a static FirebaseAnalytics instance; while the analytics field
 * is null, setScreen and logEvent do nothing.
 */
package net.mivorio.dev278432.app444400;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Wraps Firebase analytics
 */
public final class Analytics {

	static FirebaseAnalytics analytics;

	static void setScreen(Activity activity, String screen) {
        if (analytics != null) {
            analytics.setCurrentScreen(activity, screen, null);
        }
    }

	static void logEvent (String eventName, String action, String label) {
        if (analytics != null) {
            // Each event carries action and label under those keys, and value is always the text
            // "null", because String.valueOf of a null Object returns that word.
            Bundle bundle = new Bundle();
            bundle.putString("label", label);
            bundle.putString("action", action);
            bundle.putString("value", String.valueOf((Object) null));
            analytics.logEvent(eventName, bundle);
        }
    }
}
