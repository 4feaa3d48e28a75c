/*
 * Bridges a StreamInfoTask lookup for one AudioItem back to Radio87708. showTrackInfo receives
 * each result, and onError stores the error string in lastBadHtml for two codes only.
 */
package net.mivorio.dev278432.app444400;

final class Radio87708StreamInfoListener
  implements StreamInfoTask.ItemListener
{
  final Radio87708 radio;
  /**
   * Captured at construction so each result stays tied to the item it was requested for.
   */
  final AudioItem item;

  Radio87708StreamInfoListener(Radio87708 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  /**
   * Keeps the HTML only for codes -3 and -1. Other codes leave lastBadHtml unchanged.
   */
  @Override
  public final void onError(String html, int code)
  {
    if ((code == StreamInfoTask.ERROR_BAD_HTML) || (code == StreamInfoTask.ERROR_NO_PAGE))
      this.radio.lastBadHtml = html;
  }

  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    // Passes the captured item along with the result.
    this.radio.showTrackInfo(this.item, info);
  }
}
