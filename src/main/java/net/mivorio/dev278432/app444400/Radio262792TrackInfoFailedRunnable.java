/*
 * Runnable for a Radio262792 activity that ends a failed track info request by removing progress
 * dialog 3 and showing a long unable_to_get_track_info toast.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio262792TrackInfoFailedRunnable implements Runnable
{
    final Radio262792 outer;

    Radio262792TrackInfoFailedRunnable( Radio262792 activity )
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog( 3 );
        // Shown after dismissing dialog 3.
        Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
