/*
 * Runnable that ends a failed track info request on the Radio87699 screen. Its run() makes UI
 * calls, so it must execute on the main thread.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87699TrackInfoError implements Runnable {
	final Radio87699 radio;

	Radio87699TrackInfoError(final Radio87699 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and tells the user the track info could not be fetched.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
