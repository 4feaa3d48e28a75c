/*
 * Failure runnable for Radio114517's track-info lookup: it closes the loading dialog and shows a
 * long toast, leaving every activity field untouched.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

    final class Radio114517TrackInfoError implements Runnable {

	Radio114517TrackInfoError(Radio114517 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio114517 radio;
    }
