/*
 * Runnable holding one Radio114520 screen, which serves both as the owner of dialog 3 and as the
 * Context for the long toast it shows.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched. No track info fields
 * are changed.
 */
final class Radio114520NoTrackRunnable implements Runnable
{
    final Radio114520 radio;

    Radio114520NoTrackRunnable(final Radio114520 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
