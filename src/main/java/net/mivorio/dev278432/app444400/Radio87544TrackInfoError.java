/*
 * Runnable that reports a failed track info lookup on Radio87544 with a long toast and leaves the
 * track fields as they were.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87544TrackInfoError implements Runnable {
    final Radio87544 radio;

    Radio87544TrackInfoError(Radio87544 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
