package net.mivorio.dev278432.app444400;

final class Radio87708StreamInfoListener
  implements StreamInfoTask.ItemListener
{
  final Radio87708 this$0;
  final AudioItem val$item;

  Radio87708StreamInfoListener(Radio87708 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  /**
   * Keeps the HTML only for codes -3 and -1. Other codes leave lastBadHtml unchanged.
   */
  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = html;
  }

  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    // Passes the captured item along with the result.
    this.this$0.showTrackInfo(this.val$item, info);
  }
}
