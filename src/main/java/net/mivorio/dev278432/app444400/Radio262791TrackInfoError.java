/*
 * Runnable for a Radio262791 activity that reports a failed track info request with a long
 * unable_to_get_track_info toast.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio262791TrackInfoError implements Runnable {
    final Radio262791 radio;

    Radio262791TrackInfoError(Radio262791 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows an error message in its place.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
