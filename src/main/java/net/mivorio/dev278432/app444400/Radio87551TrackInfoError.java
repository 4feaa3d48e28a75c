/*
 * Runnable that holds only a Radio87551 screen, used both as the owner of dialog 3 and as the
 * Context for the toast. It carries no item.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87551TrackInfoError implements Runnable {
    final Radio87551 outer;
    
    Radio87551TrackInfoError(Radio87551 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        // Removes dialog 3 before showing the error toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
