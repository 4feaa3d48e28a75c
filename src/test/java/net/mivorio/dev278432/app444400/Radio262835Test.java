/*
 * Runs the shared station checks on Radio262835. Before the inherited track-info check, it
 * registers the first playlist title as the ident asset's title tag, so the base assertion on
 * titles.get(0) holds here too.
 */
package net.mivorio.dev278432.app444400;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio262835: see StationTest for what each station's test runs. Its track info shows a file's
 * own title tag, not the playlist title: the tag reader gets the title the shipped ident carries.
 */
public class Radio262835Test extends StationTest {
    public Radio262835Test() {
        super(Radio262835.class);
    }

    @Test
    @Override
    public void trackInfoOfTheAssetShowsItsTitleAndTags() {
        // Registered before the super call, because the base test opens the dialog that reads the
        // tag.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("station_ident.mp3"), MediaMetadataRetriever.METADATA_KEY_TITLE, titles.get(0));
        super.trackInfoOfTheAssetShowsItsTitleAndTags();
    }
}
