/*
 * Answers MivorioActivity's layout, navigation and analytics hooks with fixed values. Every
 * dashboard therefore shows the dashboard_main layout with a toolbar and never offers Up
 * navigation.
 */
package net.mivorio.dev278432.app444400;

import android.widget.ListView;

/**
 * Base of the dashboard screens: a toolbar over a list, with no parent screen to go Up to.
 */
public abstract class DashboardActivity extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_main);
    }

    protected ListView getListView() {
        // Looks the list up on each call, so it only works after setContentView has inflated
        // dashboard_main.
        return (ListView) findViewById(android.R.id.list);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
