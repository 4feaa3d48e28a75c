/*
 * Runnable that Radio87650 runs after a failed track info request. It only dismisses dialog 3 and
 * shows a long unable_to_get_track_info toast, and it changes no fields.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87650TrackInfoFailedTask implements Runnable {
	final Radio87650 activity;

	Radio87650TrackInfoFailedTask(Radio87650 radio87650) {
		super();
		activity = radio87650;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the failure toast is shown.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
