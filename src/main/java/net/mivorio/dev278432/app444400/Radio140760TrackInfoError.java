/*
 * Runnable that removes dialog 3 on the outer activity and then shows a long toast from the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio140760TrackInfoError implements Runnable {
	final Radio140760 outer;

	Radio140760TrackInfoError(Radio140760 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Hide progress bar
		outer.removeDialog(3);

		// The long toast appears after the progress dialog is removed, so no dialog is left behind
		// it.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
