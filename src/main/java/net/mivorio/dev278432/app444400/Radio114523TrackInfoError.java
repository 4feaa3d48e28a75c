/*
 * Runnable that reports a failed track info request on a Radio114523 screen by closing dialog 3
 * and showing a long toast.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio114523TrackInfoError implements Runnable {
  final Radio114523 radio;

  Radio114523TrackInfoError(Radio114523 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
