/*
 * Runnable for a failed track info fetch: it removes dialog 3 from Radio91781 and shows a long
 * error toast.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio91781TrackInfoError implements Runnable
{
  final Radio91781 radio;

  Radio91781TrackInfoError(final Radio91781 activity)
  {
    radio = activity;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
