/*
 * Runnable for a failed lookup on the radio: it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, leaving track fields alone.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio140766TrackInfoError implements Runnable {

    final Radio140766 outer;

    Radio140766TrackInfoError(Radio140766 radio)
    {
        super();
        outer = radio;
    }

    @Override
     public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is closed before the toast appears.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
