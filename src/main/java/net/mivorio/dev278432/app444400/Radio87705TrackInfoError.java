/*
 * Runnable for a failed track info fetch: it removes dialog 3 from Radio87705, then shows a long
 * toast with the failure message.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87705TrackInfoError
    implements Runnable
{

    final Radio87705 radio;

    Radio87705TrackInfoError(Radio87705 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
