/*
 * Runnable for a Radio209744 activity that ends a failed track info request: progress dialog 3 is
 * removed and a long unable_to_get_track_info toast is shown.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio209744TrackInfoError
  implements Runnable
{
  final Radio209744 radio;

  Radio209744TrackInfoError(Radio209744 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Dialog 3 is removed first so the toast is not hidden behind
    // it.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
