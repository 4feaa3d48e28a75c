/*
 * Hands the first URL to MediaMetadataRetriever in the background, builds a TrackInfo from it, and
 * delivers the result to the callback on the main thread.
 */
package net.mivorio.dev278432.app444400;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given by its URL, and hands them to the callback; null
 * when the file could not be read.
 */
final class MetadataTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    MetadataTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The empty header map means no extra HTTP headers are sent with the request.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            // setDataSource reports unreadable or unreachable sources with RuntimeException
            // subclasses, which become a null result here.
            return null;
        }
        finally
        {
            // release comes from TrackInfoTask and runs on every path, including after the catch.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
