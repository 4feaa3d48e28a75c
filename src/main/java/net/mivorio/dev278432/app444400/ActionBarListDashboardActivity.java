package net.mivorio.dev278432.app444400;

import android.widget.AdapterView;

/*
 * Dashboard activity for screens that react to list item clicks
 */

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
