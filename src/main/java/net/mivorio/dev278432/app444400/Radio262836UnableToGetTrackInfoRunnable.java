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
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

}
