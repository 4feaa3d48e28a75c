/*
 * Runnable that Radio87568 runs when track info cannot be obtained. It removes dialog 3 and shows
 * a long unable_to_get_track_info toast, and it leaves every track info field unchanged.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87568TrackInfoErrorTask implements Runnable {

    final Radio87568 outer;

    Radio87568TrackInfoErrorTask(Radio87568 outer_) {
        outer = outer_;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, as in the other track info handlers.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,  Toast.LENGTH_LONG).show();
    }

}
