/*
 * A base screen activity and its settings screen set up the status bar colour, the layout and the
 * toolbar in a fixed order in onCreate, then route Up, the settings menu entry and analytics
 * reporting. Subclasses answer the abstract questions, and the base class calls them from its
 * lifecycle methods. The nested ParentChecker turns the subclass's parent class names into the
 * first activity the package manager knows. Both the Up arrow and the Up navigation depend on that
 * answer.
 */
package net.mivorio.dev278432.app444400;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the app's screens: sets the content through setContentView(), the toolbar as action bar
 * with Up to the parent screen (the one R.array.activity_000_classes names), colours the status
 * bar and reports the screen to analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Stays null when isToolbarEnabled() is false. It is also null when the layout has no view
     * with R.id.toolbar.
     */
    protected Toolbar toolbar;

    /**
     * Calls setContentView(int) with the screen's layout; run first in onCreate.
     */
    protected abstract void setContentView();

    /**
     * Class names of the parent screen; the first declared one is where Up goes.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the screen colours the status bar itself; otherwise it gets colorPrimaryDark.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar colour is set before setContentView(). The toolbar lookup waits until
        // after it, because findViewById only finds views once the layout is inflated.
        super.onCreate(savedInstanceState);
        // Status bar colouring exists only from API 21, so older devices keep the theme default.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        setContentView();
        if (isToolbarEnabled()) {
            // The toolbar becomes the action bar only if the layout has one. Otherwise
            // getSupportActionBar() returns whatever the theme provides, or null.
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The Up arrow shows only when isParentReachable() is true. For the settings
                // screen, that means a declared activity exists among its parent class names.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * setTitle with a resource id. It reaches the toolbar only after setSupportActionBar has run
     * in onCreate, so call it after super.onCreate.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called when ads may load after the screen has been created; screens redo their content-ad
     * call here. Nothing delays ads in this build.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's colour swatch (-1 = none) once it is known. No screen image gives
     * a swatch in this build.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Screens that build their options menu with the given inflater end here; showMenu says
     * whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The inherited call always runs first. The result is true only when it returns true and
        // showMenu is also true.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up returns to the parent screen, reusing it when it is still in the task.
            ComponentName parent = ParentChecker.findParent(this);
            // With no declared parent, nothing is started, but the screen still finishes.
            if (parent != null) {
                // CLEAR_TOP removes the screens above an existing parent instance in the task.
                // SINGLE_TOP hands the intent to that instance instead of recreating it.
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            // Runs whether or not a parent was found. Up therefore always closes this screen.
            finish();
            return true;
        case R.id.preferences:
            startActivity(new Intent(this, MivorioPreferencesActivity.class));
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        // onStart also runs after returning from another screen or from the background. Each
        // return is reported again.
        super.onStart();
        // Reported on every start, so returning to the screen counts again.
        Analytics.setScreen(this, getActivityTitleForAnalytics());
    }

    /**
     * Tells whether a screen has a parent to go Up to: one of its parent class names is an
     * activity declared in the app.
     */
    public static class ParentChecker {

        /**
         * style names the look of the Up arrow; every screen asks for "material", the only one.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            // The style argument does not affect the result. Only the existence of a declared
            // parent counts.
            return findParent(activity) != null;
        }

        static ComponentName findParent(MivorioActivity activity) {
            // A null array means no parent. An empty array falls through the loop to the same
            // null.
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames == null) {
                return null;
            }
            for (String className : classNames) {
                // This ComponentName uses the app's own package, so only activities of this app
                // can match.
                ComponentName component = new ComponentName(activity, className);
                try {
                    // The returned info is not used. The call serves as an existence test, because
                    // it throws NameNotFoundException for undeclared components. For names
                    // {"A","B"} with only B declared, B is returned.
                    activity.getPackageManager().getActivityInfo(component, 0);
                    return component;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared: try the next name.
                }
            }
            return null;
        }
    }
}
