/*
 * Closes dialog 3 on the owning Radio87700 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87700TrackInfoFailure implements Runnable
{
    Radio87700TrackInfoFailure(Radio87700 radio)
    {
        owner = radio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio87700 owner;
}
