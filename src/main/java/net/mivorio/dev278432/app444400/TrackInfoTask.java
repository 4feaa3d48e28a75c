/*
 * Subclasses such as StreamInfoTask supply the AsyncTask's Params and Result types and its
 * doInBackground. The shared release helper serves tasks that read tags with a
 * MediaMetadataRetriever.
 */
package net.mivorio.dev278432.app444400;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch a track's info for the track info dialog. A Radio holds its running
 * task as this type, so that it can cancel it; a cancelled task calls back nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /** Releases a retriever once its tags are read; a failed release leaves nothing to do. */
    static void release(MediaMetadataRetriever retriever)
    {
        // release is declared to throw IOException, so the trace is printed and the task's result
        // goes on unaffected.
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
