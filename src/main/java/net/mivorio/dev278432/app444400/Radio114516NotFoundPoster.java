/*
 * Failure runnable for Radio114516's track-info lookup; it holds only the activity and changes
 * none of its fields.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

    final class Radio114516NotFoundPoster implements Runnable {

	Radio114516NotFoundPoster(Radio114516 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio114516 radio;
    }
