package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87564TrackInfoError implements Runnable
{
    final Radio87564 this$0;
    Radio87564TrackInfoError( Radio87564 radio ) { this.this$0 = radio; }
    @Override
    public final void run( )
    {
        // Closes dialog 3 and tells the user with a long toast that the track details could not be
        // fetched.
        this.this$0.removeDialog( 3 );
        Toast.makeText( this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show( );
    }
}
