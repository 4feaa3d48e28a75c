/*
 * Runnable that clears dialog 3 on the radio and shows a long toast saying track info could not be
 * fetched.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio130588TrackInfoError
    implements Runnable
{

    /**
     * Activity used both as the dialog owner and as the toast context.
     */
    final Radio130588 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed first, so it does not stay open
        // behind the message.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio130588TrackInfoError(Radio130588 radio130588)
    {
        radio = radio130588;
    }
}
