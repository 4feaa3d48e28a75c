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
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
