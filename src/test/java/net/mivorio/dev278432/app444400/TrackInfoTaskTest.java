/*
 * Runs AssetInfoTask and MetadataTask, which both report to one TrackInfoCallback that collects
 * results. Each test registers tags or an exception with ShadowMediaMetadataRetriever under a
 * DataSource. That DataSource must equal the one the task passes to the retriever: descriptor,
 * offset and length for an asset, or the URL with an empty header map. Each test waits for the
 * background task and idles the main looper so onTrackInfo has arrived.
 */
package net.mivorio.dev278432.app444400;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
// The tasks need no app; the manifest's application class is not in the build yet.
public class TrackInfoTaskTest
{
    /**
     * Gathers every onTrackInfo call in order; a null info is recorded too.
     */
    private final List<TrackInfo> results = new ArrayList<>();
    private final TrackInfoCallback callback = new TrackInfoCallback()
    {
        @Override
        public void onTrackInfo(TrackInfo info)
        {
            results.add(info);
        }
    };

    @Test
    public void readsTheTagsOfAnAsset() throws Exception
    {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Radio87703/radio_playlist_444400_278432_87703/station_ident.mp3");
        // Robolectric decodes no audio: its retriever answers the tags registered for the
        // descriptor, those of the asset's ID3 tag (which holds a date, not a year).
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Station ident");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Radio 87703");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2019");
        new AssetInfoTask(callback).execute(afd).get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        TrackInfo info = results.get(0);
        // The year is taken from the DATE key, and a genre with no registered tag comes back as ""
        // rather than null.
        assertEquals(Arrays.asList("Station ident", "Mivorio", "Radio 87703", "2019", ""),
                Arrays.asList(info.title, info.artist, info.album, info.year, info.genre));
    }

    @Test
    public void aFileThatCannotBeReadGivesNull() throws Exception
    {
        String url = "http://radio.example/missing.mp3";
        // The registered exception is thrown when the retriever is given this URL.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("not an audio file"));
        new MetadataTask(callback).execute(url).get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        // The task is expected to swallow that exception and report exactly one null info.
        assertEquals(Arrays.asList((TrackInfo) null), results);
    }
}
