package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio114519TrackInfoError implements Runnable {

    final Radio114519 this$0;

    Radio114519TrackInfoError(Radio114519 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is dismissed first. The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
