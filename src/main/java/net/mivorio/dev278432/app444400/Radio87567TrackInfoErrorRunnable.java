/*
 * Runnable for Radio87567 that reports a failed track info request by removing dialog 3 and then
 * showing a long unable_to_get_track_info toast.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87567TrackInfoErrorRunnable implements Runnable {

  final Radio87567 radio;

  Radio87567TrackInfoErrorRunnable(Radio87567 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
