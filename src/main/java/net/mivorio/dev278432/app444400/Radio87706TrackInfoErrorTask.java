/*
 * Runnable that reports a failed track info fetch on Radio87706: dialog 3 is removed and a long
 * toast with unable_to_get_track_info is shown.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87706TrackInfoErrorTask implements Runnable {
    final Radio87706 radio;

    Radio87706TrackInfoErrorTask(Radio87706 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so it does not stay open behind the toast.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
