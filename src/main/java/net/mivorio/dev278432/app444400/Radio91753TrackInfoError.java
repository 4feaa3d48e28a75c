/*
 * Runnable for Radio91753 that runs when track info could not be fetched. It uses the activity as
 * the toast context and shows the message for LENGTH_LONG.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio91753TrackInfoError implements Runnable {
    final Radio91753 radio;

    Radio91753TrackInfoError(Radio91753 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
		// Closes dialog 3, then reports that track info could not be fetched.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
