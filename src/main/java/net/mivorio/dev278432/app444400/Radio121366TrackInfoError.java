/*
 * Runnable that closes dialog 3 on a Radio121366 screen and shows a long toast saying track info
 * is unavailable.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio121366TrackInfoError
  implements Runnable
{
  final Radio121366 radio;

  Radio121366TrackInfoError(Radio121366 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
