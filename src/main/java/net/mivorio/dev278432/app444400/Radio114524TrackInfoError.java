package net.mivorio.dev278432.app444400;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast. The track info fields are left untouched.
 */
final class Radio114524TrackInfoError implements Runnable {
	final Radio114524 radio;
	
	Radio114524TrackInfoError(Radio114524 activity) {
		radio = activity;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3); 
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
