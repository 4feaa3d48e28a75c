/*
 * Ends a failed track-info lookup by removing dialog 3 and showing a long toast, leaving the
 * owner's track-info fields untouched.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio262836UnableToGetTrackInfoRunnable implements Runnable {
	final Radio262836 owner;

	Radio262836UnableToGetTrackInfoRunnable(Radio262836 radio262836) {
		owner = radio262836;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
