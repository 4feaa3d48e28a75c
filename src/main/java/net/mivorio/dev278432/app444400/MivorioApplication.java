/*
 * Application subclass that keeps static handles to resources and the application context, which
 * it sets in onCreate before running the core and feature initializers. MultiDex is installed in
 * attachBaseContext, ahead of onCreate. configureAnalytics depends on onCreate having run, since
 * getAppContext returns null until then.
 */
package net.mivorio.dev278432.app444400;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MivorioApplication extends AirBopApplication {
    private static Resources resources;

    private static android.content.Context appContext;


    public static android.content.Context getAppContext() {
        return appContext;
    }

    // Opting out stops analytics and stores the choice; otherwise analytics is started.
    static void configureAnalytics(boolean optOut) {
        if (optOut) {
            AnalyticsManager.disable();
            Context ctx = MivorioApplication.getAppContext();
            // Without a context, analytics is still disabled but the choice is not stored.
            if (ctx != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                if (prefs != null) {
                    SharedPreferences.Editor ed = prefs.edit();
                    // Only opting out writes the preference; enabling leaves the stored value as
                    // it is.
                    ed.putBoolean("enable_analytics_fa", false);
                    ed.apply();
                }
            }
        } else {
            AnalyticsManager.enable(MivorioApplication.getAppContext());
            Analytics.analytics = FirebaseAnalytics.getInstance(MivorioApplication.getAppContext());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Secondary dex files must be installed before any class in them is loaded, so this runs
        // before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resources = this.getResources();
        // Set before the initializers so that code they run can call getAppContext.
        appContext = getApplicationContext();
        CoreInitializer.initialize(this);
        FeatureInitializer.initialize(this);
    }
}
