/*
 * Runnable that reports a failed track-info lookup on Radio159620 by removing dialog 3 and showing
 * a long unable_to_get_track_info toast.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio159620TrackInfoError implements Runnable {
    final Radio159620 radio;

    Radio159620TrackInfoError(Radio159620 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast so it does not stay on screen.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
