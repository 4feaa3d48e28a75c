/*
 * Runnable that Radio87649 runs to report a failed track info request. It keeps only the activity
 * reference and leaves every info field and pendingItem as they are.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87649TrackInfoError implements Runnable {
	Radio87649TrackInfoError(Radio87649 radio) {
		this.radio = radio;
	}

	final Radio87649 radio;

	@Override
	public final void run() {
		// Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
		this.radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
