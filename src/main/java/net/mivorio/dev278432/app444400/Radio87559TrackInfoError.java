/*
 * Reports a failed track-info lookup on Radio87559 by removing dialog 3 and showing a long
 * unable_to_get_track_info toast.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87559TrackInfoError implements Runnable {

    final Radio87559 radio;

    Radio87559TrackInfoError(Radio87559 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
