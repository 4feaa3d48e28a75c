/*
 * Runnable that opens track info dialog 2 for an item with no lookup result. It removes dialog 3,
 * clears infoTask and trackInfoItem, takes title and description from the item and blanks artist,
 * album, year and shoutcast.
 */
package net.mivorio.dev278432.app444400;

final class Radio209744TrackInfoFallback
  implements Runnable
{
  final Radio209744 radio;
  final AudioItem item;

  Radio209744TrackInfoFallback(Radio209744 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.infoTask = null;
    radio.trackInfoItem = null;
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
