package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87556TrackInfoError implements Runnable {
    final /* synthetic */ Radio87556 radio;

    Radio87556TrackInfoError(Radio87556 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
