/*
 * Runnable bound to one Radio121364 screen, which is the Context for the long toast reporting that
 * track info could not be fetched.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a toast. The track fields are not touched.
 */
final class Radio121364TrackInfoError implements Runnable {
    final Radio121364 radio;

    Radio121364TrackInfoError(Radio121364 radio) {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
