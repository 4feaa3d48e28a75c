/*
 * Runnable that closes dialog 3 on a Radio130587 screen and reports with a long toast that track
 * info could not be fetched.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio130587TrackInfoErrorRunnable implements Runnable {
  final Radio130587 owner;

  Radio130587TrackInfoErrorRunnable(final Radio130587 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
