/*
 * Runnable that holds only a Radio87549 screen, which both owns dialog 3 and supplies the Context
 * for the toast. It carries no item and no other state.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87549TrackInfoError implements Runnable {
    final Radio87549 radio;

    Radio87549TrackInfoError(Radio87549 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure with a long toast.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
