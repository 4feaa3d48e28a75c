/*
 * Reads one asset's metadata on a TrackInfoTask's background step with MediaMetadataRetriever,
 * then passes the TrackInfo, or null on failure, to the callback.
 */
package net.mivorio.dev278432.app444400;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, opened by the caller as an AssetFileDescriptor, and hands them to the
 * callback; null when the asset could not be read. The descriptor is closed here.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds)
    {
        // Only the first descriptor is read, so the task must be started with at least one.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // An asset descriptor covers a slice of a larger file, so the offset and length select
            // that asset's bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            // Any runtime failure while setting the source or building TrackInfo gives null
            // instead of ending the task.
            return null;
        }
        finally
        {
            // The retriever and the descriptor are released on success and on failure alike.
            release(retriever);
            try
            {
                afd.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        // A failed read also reaches the callback, as null.
        callback.onTrackInfo(info);
    }
}
