/*
 * Runs the shared station checks on Radio87561. Before the inherited track-info check, it adds a
 * title tag to the ident, so that check's playlist-title assertion still passes.
 */
package net.mivorio.dev278432.app444400;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Radio87561: see StationTest for what each station's test runs. */
public class Radio87561Test extends StationTest {
    public Radio87561Test() {
        super(Radio87561.class);
    }

    /**
     * Radio87561's track info shows the title tag the lookup read, not the playlist title; the
     * shipped ident's title tag is its playlist title.
     */
    @Test
    @Override
    public void trackInfoOfTheAssetShowsItsTitleAndTags() {
        // Registered before super, since the base test opens the dialog that reads this tag.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("station_ident.mp3"), MediaMetadataRetriever.METADATA_KEY_TITLE, titles.get(0));
        super.trackInfoOfTheAssetShowsItsTitleAndTags();
    }
}
