/*
 * Runnable for a failed lookup: it closes dialog 3, then shows the unable_to_get_track_info string
 * as a long toast.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio140765TrackInfoErrorTask implements Runnable {
    final Radio140765 radio;

    Radio140765TrackInfoErrorTask(Radio140765 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Lookup state and the info fields are left as they were.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
