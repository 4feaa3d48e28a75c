/*
 * Runnable that dismisses dialog 3 on Radio140747 and then shows a long toast saying track info
 * could not be obtained.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio140747TrackInfoError
	implements Runnable
{
	final Radio140747 radio;

	Radio140747TrackInfoError(Radio140747 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
