/*
 * Runnable that holds only a Radio87555 screen, which owns dialog 3 and is the Context for the
 * unable_to_get_track_info toast. It keeps no item.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87555TrackInfoErrorRunnable implements Runnable {
    final Radio87555 owner;

    Radio87555TrackInfoErrorRunnable(Radio87555 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        // Removes the same dialog the success paths remove, then reports the failure.
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
