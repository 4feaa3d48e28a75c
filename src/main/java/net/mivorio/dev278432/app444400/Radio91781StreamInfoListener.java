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
    // Only error codes -3 and -1 keep the HTML; other failures leave lastBadHtml as it was.
    if (error == -3 || error == -1)
      radio.lastBadHtml = html;
  }

  @Override
  public final void onStreamInfo(final StreamInfo streamInfo)
  {
    radio.showTrackInfo(item, streamInfo);
  }
}
