/*
 * Runnable for a failed lookup: it removes dialog 3 on the radio, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio157340TrackInfoErrorRunnable
  implements Runnable
{
  final Radio157340 radio;

  Radio157340TrackInfoErrorRunnable(Radio157340 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
