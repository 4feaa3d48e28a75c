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
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
