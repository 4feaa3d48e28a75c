/*
 * Runnable that holds only a Radio87554 screen, so it can be built without an item. The screen
 * both owns dialog 3 and supplies the Context for the toast.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87554TrackInfoError implements Runnable {

	final Radio87554 radio;

	Radio87554TrackInfoError(final Radio87554 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Drops dialog 3, then shows the unable_to_get_track_info message as a long toast.
		this.radio.removeDialog(3);
		Toast.makeText(this.radio,
				net.mivorio.dev278432.app444400.R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
