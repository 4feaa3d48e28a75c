/*
 * A Runnable for a failed track info lookup: it closes dialog 3 and shows
 * R.string.unable_to_get_track_info as a long toast on the Radio91783 screen.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio91783TrackInfoError
    implements Runnable
{

    final Radio91783 radio91783;

    Radio91783TrackInfoError(Radio91783 radio91783)
    {
        this.radio91783 = radio91783;
    }

    @Override
    public final void run()
    {
        radio91783.removeDialog(3);
        Toast.makeText(radio91783, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
