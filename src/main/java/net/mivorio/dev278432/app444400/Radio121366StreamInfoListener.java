/*
 * Routes the outcome of a StreamInfoTask for one item to a Radio121366 screen: onError may keep
 * the error data in lastBadHtml, and onStreamInfo passes the result with the captured item to
 * showTrackInfo.
 */
package net.mivorio.dev278432.app444400;

final class Radio121366StreamInfoListener
  implements StreamInfoTask.ItemListener
{
  final Radio121366 radio;
  final AudioItem item;

  Radio121366StreamInfoListener(Radio121366 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    // Codes -1 and -3 fall out of the switch and record the HTML. Code -2 and any other code
    // return without storing it.
    switch (code)
    {
    case StreamInfoTask.ERROR_IO:
    default:
      return;
    case StreamInfoTask.ERROR_BAD_HTML:
    case StreamInfoTask.ERROR_NO_PAGE:
    }
    this.radio.lastBadHtml = html;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.radio.showTrackInfo(this.item, streamInfo);
  }
}
