/*
 * Runnable that reports a failed track info lookup on Radio87564. The activity both owns the
 * dialog and serves as the Context for the toast.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87564TrackInfoError implements Runnable
{
    final Radio87564 radio;
    Radio87564TrackInfoError( Radio87564 radio ) { this.radio = radio; }
    @Override
    public final void run( )
    {
        // Closes dialog 3 and tells the user with a long toast that the track details could not be
        // fetched.
        this.radio.removeDialog( 3 );
        Toast.makeText( this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show( );
    }
}
