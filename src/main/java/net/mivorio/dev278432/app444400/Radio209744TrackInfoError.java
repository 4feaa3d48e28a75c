package net.mivorio.dev278432.app444400;

import android.widget.Toast;

final class Radio209744TrackInfoError
  implements Runnable
{
  final Radio209744 this$0;

  Radio209744TrackInfoError(Radio209744 radio)
  {
    this$0 = radio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not hidden behind
    // it.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
