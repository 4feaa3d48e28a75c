/*
 * Fills the dashboard list from two parallel string arrays: titles that are shown and class names
 * that are launched. A tap opens the class at the tapped position. Both arrays must keep the same
 * length and order, because a position in the title list indexes classNames directly. Coming back
 * to this screen also gives AdManager a chance to show an interstitial.
 */
package net.mivorio.dev278432.app444400;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

/**
 * Screen 000, the launcher: lists the app's screens (R.array.dashboard_000_titles) and opens the
 * one chosen by its class name (R.array.dashboard_000_classes).
 */
public class Dashboard000 extends ActionBarListDashboardActivity {

    private String[] classNames;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        classNames = getResources().getStringArray(R.array.dashboard_000_classes);
        getListView().setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_000_titles)));
        getListView().setOnItemClickListener(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from a screen: an interstitial shows if one has loaded meanwhile.
        AdManager.showInterstitial(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String className = classNames[position];
        // The store link is no screen: it opens the app's page in the store.
        if (className.equals(Market44338.class.getName())) {
            new Market44338().runIntent(this);
        } else {
            // The class is resolved inside this app's package; a name with no declared activity
            // makes startActivity throw ActivityNotFoundException.
            startActivity(new Intent().setClassName(this, className));
        }
    }
}
