/*
 * Removes dialog 3 from Radio91782, then shows a long toast built from unable_to_get_track_info
 * with the activity as its context.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

/**
 * Runs when track info could not be obtained.
 */
final class Radio91782TrackInfoError implements Runnable {
    final /* synthetic */ Radio91782 radio;

    Radio91782TrackInfoError(Radio91782 radio) {
        this.radio = radio;
    }

    @Override
    final public void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
