/*
 * Runnable that ends a failed Radio87547 track info lookup. It leaves the track info fields
 * untouched.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87547TrackInfoErrorRunnable implements Runnable
{
    final Radio87547 radio;

    Radio87547TrackInfoErrorRunnable(final Radio87547 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run( )
    {
        // Dialog 3 is removed on failure just as on success, and then a long toast reports the
        // error.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
