/*
 * Runnable for a Radio262835 activity that removes progress dialog 3 and shows a long toast when
 * track info cannot be obtained.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio262835TrackInfoError implements Runnable {

    final Radio262835 radio;

    Radio262835TrackInfoError(Radio262835 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
