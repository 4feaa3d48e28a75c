package net.mivorio.dev278432.app444400;

final class Radio209744$15
  implements StreamInfoTask.ItemListener
{
  final Radio209744 this$0;
  final AudioItem val$item;

  Radio209744$15(Radio209744 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 are recorded; any other code is ignored.
    if (code != -3 && code != -1)
    {
      return;
    }
    this$0.lastStreamError = message;
  }

  @Override
  public final void onLoaded(StreamInfo streamInfo)
  {
    // Hands the loaded stream info for this item back to the activity.
    Radio209744.access$3100(this$0, val$item, streamInfo);
  }
}
