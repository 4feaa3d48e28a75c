package net.mivorio.dev278432.app444400;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Radio87564: see StationTest for what each station's test runs. */
public class Radio87564Test extends StationTest {
    public Radio87564Test() {
        super(Radio87564.class);
    }

    /**
     * Radio87564 does not use the tags its lookup reads for files and assets: the track info shows
     * the track's title and description, and leaves the artist blank.
     */
    @Test
    @Override
    public void trackInfoOfTheAssetShowsItsTitleAndTags() {
        list().getChildAt(0).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals(station.getString(R.string.audio_context_menu_track_info))) {
                menu.performItemClick(null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        View trackInfo = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(titles.get(0), text(trackInfo, R.id.title_text));
        assertEquals("", text(trackInfo, R.id.artist_text));
    }
}
