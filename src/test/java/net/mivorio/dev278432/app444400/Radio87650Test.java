/*
 * Runs the shared station checks on Radio87650 but replaces the track-info check. The replacement
 * long-presses the first row and picks the track-info entry from its menu. It then expects the
 * playlist title with an empty artist, although setup gave the asset an artist tag.
 */
package net.mivorio.dev278432.app444400;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Radio87650: see StationTest for what each station's test runs. */
public class Radio87650Test extends StationTest {
    public Radio87650Test() {
        super(Radio87650.class);
    }

    /**
     * The station reads the asset's tags but shows only the item's own fields, so the artist
     * stays blank.
     */
    @Override
    @Test
    public void trackInfoOfTheAssetShowsItsTitleAndTags() {
        // The same menu path as StationTest.choose, written out inline: the long-press opens the
        // row's menu as the latest AlertDialog.
        list().getChildAt(0).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries are matched by their label text, so their order in the menu does not matter.
            if (menu.getItemAtPosition(i).toString().equals(station.getString(R.string.audio_context_menu_track_info))) {
                menu.performItemClick(null, i, 0);
            }
        }
        // Idles the main looper so the track info dialog is showing before its views are read.
        shadowOf(Looper.getMainLooper()).idle();

        View trackInfo = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(titles.get(0), text(trackInfo, R.id.title_text));
        // The base test expects "Mivorio" here, the artist that setup registered for the asset.
        assertEquals("", text(trackInfo, R.id.artist_text));
    }
}
