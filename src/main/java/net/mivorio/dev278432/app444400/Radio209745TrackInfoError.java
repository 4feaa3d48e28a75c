/*
 * Runnable for a Radio209745 activity that ends a track info request which produced nothing to
 * show.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio209745TrackInfoError implements Runnable {
	final Radio209745 radio;

	Radio209745TrackInfoError(Radio209745 radio) {
		this.radio = radio;
	}

    /**
     * Removes dialog 3 and shows a long toast in place of dialog 2.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
