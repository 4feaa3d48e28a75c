/*
 * Runnable for a failed lookup: it removes dialog 3 from the activity, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio157342TrackInfoError implements Runnable {
    final Radio157342 activity;

    Radio157342TrackInfoError(final Radio157342 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
