/*
 * Runnable that ends a failed track-info request on the Radio140764 it holds, removing dialog 3
 * first so it does not stay open.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio140764TrackInfoError implements Runnable {
	final Radio140764 outer;

	Radio140764TrackInfoError(Radio140764 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// On failure the pending dialog is removed and a long toast appears in place of the track
		// info.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
