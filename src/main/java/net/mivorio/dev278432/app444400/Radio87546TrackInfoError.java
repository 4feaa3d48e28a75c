/*
 * Runnable used on Radio87546 to end a failed track info lookup, with the message taken from
 * unable_to_get_track_info.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87546TrackInfoError implements Runnable {

	private final Radio87546 radio;

	Radio87546TrackInfoError(final Radio87546 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast. The track fields are left unchanged.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
