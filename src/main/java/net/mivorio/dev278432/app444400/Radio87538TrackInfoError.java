/*
 * Runnable that ends a failed track info lookup on Radio87538 by showing a long toast. No track
 * field is changed.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87538TrackInfoError implements Runnable {
    final Radio87538 radio;

    Radio87538TrackInfoError(Radio87538 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Removes dialog 3, as the success paths do, so it does not stay open after the failure.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
