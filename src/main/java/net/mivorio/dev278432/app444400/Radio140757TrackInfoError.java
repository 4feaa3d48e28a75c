/*
 * Runnable that removes dialog 3 on the activity and then shows a long toast from the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio140757TrackInfoError implements Runnable {
    final Radio140757 activity;

    Radio140757TrackInfoError(Radio140757 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
