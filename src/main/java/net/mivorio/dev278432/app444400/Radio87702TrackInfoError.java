/*
 * Runnable that removes dialog 3 from a Radio87702 and then shows a long toast saying the track
 * info could not be fetched.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87702TrackInfoError implements Runnable {
	Radio87702TrackInfoError(Radio87702 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio87702 radio;
}
