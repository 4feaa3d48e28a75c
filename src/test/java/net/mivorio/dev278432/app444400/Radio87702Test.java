/*
 * Runs the shared station checks on Radio87702. Before the inherited track-info check, it
 * registers titles.get(0) as the ident's title tag, so the base assertion on the dialog title
 * holds here.
 */
package net.mivorio.dev278432.app444400;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Radio87702: see StationTest for what each station's test runs. */
public class Radio87702Test extends StationTest {
    public Radio87702Test() {
        super(Radio87702.class);
    }

    /**
     * This station titles the track info with the file's own title tag, which the shipped ident
     * carries ("Station ident", its row title).
     */
    @Override
    @Test
    public void trackInfoOfTheAssetShowsItsTitleAndTags() {
        // Must come before super, which opens the dialog that reads the tag.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("station_ident.mp3"), MediaMetadataRetriever.METADATA_KEY_TITLE, titles.get(0));
        super.trackInfoOfTheAssetShowsItsTitleAndTags();
    }
}
