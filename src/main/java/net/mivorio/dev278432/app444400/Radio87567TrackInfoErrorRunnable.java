package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

  final Radio87567 radio;

  TrackInfoErrorRunnable(Radio87567 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
