/*
 * Runnable for Radio87569 that reports a failed track info request with a long
 * unable_to_get_track_info toast. It changes no track info fields and no lookup state.
 */
package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87569ClearDialogRunnable implements Runnable {
    final Radio87569 radio;

    Radio87569ClearDialogRunnable(Radio87569 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dismisses dialog 3 first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
