/*
 * Runnable that opens dialog 2 on Radio91781 without lookup data. It removes dialog 3 and clears
 * infoTask and pendingTrackItem before filling the fields. It then sets trackInfoScrollY to 0 and
 * showingTrackInfo to true.
 */
package net.mivorio.dev278432.app444400;

final class Radio91781TrackInfoFallback implements Runnable
{
  final AudioItem item;
  final Radio91781    radio;

  Radio91781TrackInfoFallback(final Radio91781 activity, final AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    // Fallback that shows only the item's title and description, with every other field blank.
    radio.removeDialog(3);
    radio.infoTask = null;
    radio.pendingTrackItem = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
