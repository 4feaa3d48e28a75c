package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87556TrackInfoError implements Runnable {
    final /* synthetic */ Radio87556 this$0;

    Radio87556TrackInfoError(Radio87556 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
