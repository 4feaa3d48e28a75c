/*
 * Holds only the activity and no item, so nothing about the failed track is shown, and the
 * activity's task and pending-item fields stay as they were.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

/**
 * Failure path: the progress dialog is removed and a toast is shown instead.
 */
final class Radio114518TrackInfoError implements Runnable {
	final /* synthetic */ Radio114518 radio;
	Radio114518TrackInfoError(Radio114518 activity) {
		radio = activity;
	}

	@Override
	public final void run() {
		// 3: progress dialog
		radio.removeDialog(3);
        Toast
        	.makeText(
        		radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        	)
        	.show();
	}
}
