package net.mivorio.dev278432.app444400;

import android.widget.AdapterView;

/*
 * Base activity for screens that react to list item clicks
 */

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
