package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio87708TrackInfoError
  implements Runnable
{
  final Radio87708 this$0;

  Radio87708TrackInfoError(Radio87708 radio)
  {
    this.this$0 = radio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
