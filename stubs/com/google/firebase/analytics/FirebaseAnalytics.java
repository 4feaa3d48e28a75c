/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), which can't be
 * had here: only the members the app calls. Nothing leaves the device; while collection is
 * enabled, screens and events are written to the log under the tag "FA".
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    /**
     * One instance per process; getInstance ignores its context.
     */
    private static FirebaseAnalytics instance;

    /**
     * Starts enabled and lives only in memory, so every new process is enabled again, unlike the
     * real setting, which persists across launches.
     */
    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /**
     * No thread check, unlike the real method, which must be called on the main thread; a null
     * override logs the activity's simple class name.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (collectionEnabled) {
            Log.i("FA", "Screen: " + screenName + " (" + (screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName()) + ")");
        }
    }

    /**
     * The name and params are logged as given, unchecked, whereas the real method drops events
     * with invalid or reserved names.
     */
    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            Log.i("FA", "Event: " + name + " " + params);
        }
    }
}
