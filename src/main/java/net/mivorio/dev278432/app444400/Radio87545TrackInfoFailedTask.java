/*
 * Used on Radio87545 when a track info lookup fails. The toast text comes from the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

/**
 * Drops the progress dialog and shows a long toast; track fields stay unchanged.
 */
final class Radio87545TrackInfoFailedTask implements Runnable {
	
	final Radio87545 radio;

	Radio87545TrackInfoFailedTask(final Radio87545 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// dialog 3 shows the loading progress
		radio.removeDialog(3);
		// LENGTH_LONG keeps the message up longer than the short default.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}

}
