/*
 * Runnable posted to end a failed lookup on Radio140762; it holds only the activity and does its
 * work once, when run.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows an "unable to get track info" toast.
 */
final class Radio140762TrackInfoError implements Runnable {
    final Radio140762 radio;

    Radio140762TrackInfoError(Radio140762 radio) {
      this.radio = radio;
    }

    @Override
    public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
