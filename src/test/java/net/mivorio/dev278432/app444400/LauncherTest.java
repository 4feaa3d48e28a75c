/*
 * Checks the launcher list and the route back to it. The list must hold 78 rows, with row 28
 * titled "Radio 87703", and tapping that row must start the station's activity, named by a string.
 * The Up item on a screen must start the launcher explicitly and finish that screen.
 */
package net.mivorio.dev278432.app444400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheScreensAndOpensTheOneTapped() {
        Dashboard000 launcher = Robolectric.setupActivity(Dashboard000.class);
        ListView list = launcher.getListView();
        // These counts and positions change whenever a screen is added to the list or moved within
        // it.
        assertEquals(78, list.getCount());
        assertEquals("Radio 87703", list.getItemAtPosition(28));

        Shadows.shadowOf(list).performItemClick(28);

        Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(new ComponentName(launcher, "net.mivorio.dev278432.app444400.Radio87703"), started.getComponent());
    }

    @Test
    public void upReturnsToTheLauncher() {
        Contact20580 screen = Robolectric.setupActivity(Contact20580.class);

        // Calls the handler directly with the home id, which is the id the action bar's Up button
        // sends.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        Intent up = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName(screen, Dashboard000.class), up.getComponent());
        assertTrue(screen.isFinishing());
    }
}
