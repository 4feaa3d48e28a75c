/*
 * Receives stream info lookup results for one item on behalf of a Radio209744 activity.
 * ERROR_BAD_HTML and ERROR_NO_PAGE errors record the returned text as the activity's lastBadHtml,
 * and a successful result is passed to showTrackInfo with the item bound at construction.
 */
package net.mivorio.dev278432.app444400;

final class Radio209744StreamInfoListener
  implements StreamInfoTask.ItemListener
{
  final Radio209744 radio;
  final AudioItem item;

  Radio209744StreamInfoListener(Radio209744 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 are recorded; any other code is ignored.
    if (code != StreamInfoTask.ERROR_BAD_HTML && code != StreamInfoTask.ERROR_NO_PAGE)
    {
      return;
    }
    radio.lastBadHtml = message;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    // Hands the loaded stream info for this item back to the activity.
    radio.showTrackInfo(item, streamInfo);
  }
}
