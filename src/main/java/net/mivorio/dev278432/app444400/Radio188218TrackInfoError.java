/*
 * Runnable that a Radio188218 activity can post when track info cannot be obtained; it ends the
 * request by removing progress dialog 3 and reporting the failure with the
 * unable_to_get_track_info text.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio188218TrackInfoError implements Runnable
{

    Radio188218TrackInfoError(Radio188218 activity)
    {
        this.outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio188218 outer;
}
