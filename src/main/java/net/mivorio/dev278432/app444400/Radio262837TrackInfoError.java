/*
 * Reports a failed track-info lookup on a Radio262837 by replacing dialog 3 with a long toast,
 * leaving every track-info field and trackInfoTask as they were.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio262837TrackInfoError implements Runnable
{
    final Radio262837 radio;
    
    Radio262837TrackInfoError(final Radio262837 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is removed, and this toast is shown instead of
        // dialog 2.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
