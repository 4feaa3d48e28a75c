/*
 * Runnable for a failed track info fetch on Radio91779; after dialog 3 is removed it shows a long
 * toast with unable_to_get_track_info.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio91779TrackInfoError implements Runnable {
	final Radio91779 radio;

	Radio91779TrackInfoError(Radio91779 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before the toast so it does not stay open after the failure.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
