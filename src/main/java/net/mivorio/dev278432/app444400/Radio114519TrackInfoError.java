/*
 * Runnable for a failed track info request: it closes dialog 3 on the Radio114519 screen and shows
 * a long toast saying the info could not be fetched.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio114519TrackInfoError implements Runnable {

    final Radio114519 radio;

    Radio114519TrackInfoError(Radio114519 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
