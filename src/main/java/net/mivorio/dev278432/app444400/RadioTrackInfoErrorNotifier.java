/*
 * Runnable that closes dialog 3 on the radio screen and shows a long toast saying that track info
 * could not be retrieved.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class RadioTrackInfoErrorNotifier implements Runnable {
	final Radio209739 radio;

	RadioTrackInfoErrorNotifier(final Radio209739 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
