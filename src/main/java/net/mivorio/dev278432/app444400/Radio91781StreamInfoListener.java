/*
 * Relays a StreamInfoTask lookup for one AudioItem back to Radio91781. showTrackInfo receives each
 * result with the captured item, and onError stores the error string in lastBadHtml for two codes.
 */
package net.mivorio.dev278432.app444400;

final class Radio91781StreamInfoListener implements StreamInfoTask.ItemListener
{
  final Radio91781 radio;
  final AudioItem item;

  Radio91781StreamInfoListener(final Radio91781 activity, final AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onError(String html, final int error)
  {
    // Only ERROR_BAD_HTML and ERROR_NO_PAGE keep the HTML; other failures leave lastBadHtml as
    // it was.
    if (error == StreamInfoTask.ERROR_BAD_HTML || error == StreamInfoTask.ERROR_NO_PAGE)
      radio.lastBadHtml = html;
  }

  @Override
  public final void onStreamInfo(final StreamInfo streamInfo)
  {
    radio.showTrackInfo(item, streamInfo);
  }
}
