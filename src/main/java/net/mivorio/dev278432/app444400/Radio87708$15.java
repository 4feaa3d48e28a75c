package net.mivorio.dev278432.app444400;

final class Radio87708$15
  implements StreamInfoTask.ItemListener
{
  final Radio87708 this$0;
  final AudioItem val$item;

  Radio87708$15(Radio87708 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  /**
   * Keeps the HTML only for codes -3 and -1. Other codes leave lastBadHtml unchanged.
   */
  @Override
  public final void onHtmlResult(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = html;
  }

  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    // Passes the captured item along with the result.
    Radio87708.access$3100(this.this$0, this.val$item, info);
  }
}
