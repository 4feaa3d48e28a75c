package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87554TrackInfoError implements Runnable {

	final Radio87554 this$0;

	Radio87554TrackInfoError(final Radio87554 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Drops dialog 3, then shows the unable_to_get_track_info message as a long toast.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0,
				net.mivorio.dev278432.app444400.R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
