/*
 * Settings screen built on MivorioActivity. Its answers make the base class colour the status bar,
 * show the toolbar and offer Up when a parent from R.array.activity_000_classes is declared. It
 * then adds the preferences fragment into R.id.preferences_container.
 */
package net.mivorio.dev278432.app444400;

import android.os.Bundle;

/**
 * The settings screen: hosts MivorioPreferencesFragment. Reached from the launcher's menu.
 */
public class MivorioPreferencesActivity extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.preferences_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // A new checker is made on each call. The "material" argument does not change the result.
        return new ParentChecker().isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.preferences_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Preferences";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first: it inflates preferences_main, so the toolbar and the
        // fragment container exist for the next steps.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.preferences_title);
        // A recreated screen gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // replace rather than add, so any fragment already in the container is swapped out
            // instead of stacked.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.preferences_container, new MivorioPreferencesFragment())
                    .commit();
        }
    }
}
