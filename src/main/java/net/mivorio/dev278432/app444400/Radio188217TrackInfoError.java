/*
 * Runnable for a failed track-info lookup on Radio188217. It holds only the activity and removes
 * dialog 3 before it shows a long toast.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the unable_to_get_track_info toast instead of the track info dialog.
 */
final class Radio188217TrackInfoError implements Runnable
{
	final Radio188217 activity;
	
	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio188217TrackInfoError (Radio188217 radio) {
		activity = radio;
	}
}
