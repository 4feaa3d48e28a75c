/*
 * Reports a failed track-info lookup on Radio87558 by closing dialog 3 and showing a long toast
 * with the unable_to_get_track_info message.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

// No info for this track
final class Radio87558TrackInfoError implements Runnable {
	final Radio87558 radio;

	Radio87558TrackInfoError(Radio87558 radio87558) {
		radio = radio87558;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first. No track info fields are changed.
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
