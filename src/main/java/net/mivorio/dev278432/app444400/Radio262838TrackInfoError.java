/*
 * Runnable that reports a failed track info lookup on Radio262838 with a long toast and leaves the
 * track fields untouched.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio262838TrackInfoError
    implements Runnable
{

    final Radio262838 radio;

    Radio262838TrackInfoError(Radio262838 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dismisses dialog 3 first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
