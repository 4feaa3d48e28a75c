/*
 * Serves as the failure step of a Radio157343 track info lookup.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

/**
 * Closes the loading dialog and shows a message; no track info fields are changed.
 */
final class Radio157343TrackInfoFailedRunnable implements Runnable {
	final Radio157343 radio;
	Radio157343TrackInfoFailedRunnable(Radio157343 radioA) {
		radio = radioA;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);	// loading dialog
		// Toast.makeText needs a thread with a Looper, so this must run on the screen's main
		// thread, for example through a Handler post.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
