/*
 * Runs as a Runnable when track info cannot be fetched: it closes dialog 3 on the Radio87703
 * activity and shows a long toast saying so.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87703TrackInfoError
implements Runnable {
    final Radio87703 owner;

    Radio87703TrackInfoError(Radio87703 radio87703) {
        this.owner = radio87703;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Removes dialog 3 before the toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
