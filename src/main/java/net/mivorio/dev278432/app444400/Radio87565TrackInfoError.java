/*
 * Runnable run when a track info lookup for Radio87565 fails. Unlike the fallback, it leaves the
 * task, item and track info fields untouched.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87565TrackInfoError
implements Runnable {
    final /* synthetic */ Radio87565 radio;

    Radio87565TrackInfoError(Radio87565 radio) {
        this.radio = radio;

    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Removes dialog 3 and shows a long toast instead of the
        // track info dialog.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
