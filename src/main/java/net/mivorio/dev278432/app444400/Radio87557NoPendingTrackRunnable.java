/*
 * Runnable that holds only a Radio87557 screen. run() ends a track info request in failure, with
 * the screen serving as the owner of dialog 3 and as the Context for the long toast.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87557NoPendingTrackRunnable implements Runnable {
   final Radio87557 outer;

   Radio87557NoPendingTrackRunnable(Radio87557 radio) {
      this.outer = radio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Dialog 3 is removed first so the message is not hidden
      // behind it.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
