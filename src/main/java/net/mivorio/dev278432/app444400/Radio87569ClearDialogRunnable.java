package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87569ClearDialogRunnable implements Runnable {
    final Radio87569 this$0;

    Radio87569ClearDialogRunnable(Radio87569 paramRadio87569) {
        this$0 = paramRadio87569;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dismisses dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
