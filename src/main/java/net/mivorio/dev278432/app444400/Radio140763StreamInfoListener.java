/*
 * Connects a stream info task to one Radio140763. A result goes to showTrackInfo together with the
 * item fixed at construction; an error can at most replace the activity's lastBadHtml, and nothing
 * else reacts to it.
 */
package net.mivorio.dev278432.app444400;

final class Radio140763StreamInfoListener
  implements StreamInfoTask.ItemListener
{
  final Radio140763 radio;
  final AudioItem item;

  Radio140763StreamInfoListener(Radio140763 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the html. Others are ignored.
    if ((errorCode == StreamInfoTask.ERROR_BAD_HTML) || (errorCode == StreamInfoTask.ERROR_NO_PAGE))
      this.radio.lastBadHtml = html;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    // Receives the item captured at construction, not whatever is current when loading finishes.
    this.radio.showTrackInfo(this.item, streamInfo);
  }
}
