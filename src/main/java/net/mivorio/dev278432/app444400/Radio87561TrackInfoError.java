package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87561TrackInfoError implements Runnable {
    final Radio87561 this$0;

    Radio87561TrackInfoError(Radio87561 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first. The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
