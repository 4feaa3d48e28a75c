/*
 * Runnable that Radio87566 runs to report a failed track info request. It holds only the activity
 * reference given to its constructor and reads no track info state.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87566TrackInfoError implements Runnable
{
    @Override
    public final void run ()
    {
        // This path only removes the refreshing dialog and shows a toast. The track info fields
        // are left unchanged.
        radio.removeDialog (3 /*DLG_REFRESHING_TRACK_INFO*/);
        Toast.makeText (radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
    }

    final Radio87566 radio;

    Radio87566TrackInfoError (Radio87566 r)
    {
        radio = r;
    }
}
