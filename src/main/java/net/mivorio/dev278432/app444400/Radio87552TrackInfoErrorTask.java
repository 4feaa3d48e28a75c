/*
 * Runnable that holds only a Radio87552 screen, which owns dialog 3 and serves as the Context for
 * the long failure toast.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87552TrackInfoErrorTask implements Runnable {
	final Radio87552 radio;
	Radio87552TrackInfoErrorTask(Radio87552 _radio) {
		radio = _radio;
	}
	@Override
	public final void run() {
		// Dialog 3 is removed before the failure toast is shown.
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
