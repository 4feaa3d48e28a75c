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
        // Dialog 3 is removed before the toast appears. 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
