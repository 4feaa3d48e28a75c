package net.mivorio.dev278432.app444400;

final class Radio91781$17 implements Runnable
{
  final AudioItem item;
  final Radio91781    radio;

  Radio91781$17(final Radio91781 activity, final AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    // Fallback that shows only the item's title and description, with every other field blank.
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.updateTrackInfoMenu();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.refreshTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
