/*
 * Runnable posted for a Radio121366 item when no info is available. It closes dialog 3, clears
 * loadTask and pendingItem so nothing stays pending, writes the item's title and description with
 * the other fields blank, resets the scroll offset to 0 and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio121366TrackInfoFallback
  implements Runnable
{
  final Radio121366 radio;
  final AudioItem item;

  Radio121366TrackInfoFallback(Radio121366 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same sequence as the TrackInfoCallback path with null info, except that the progress dialog
    // is removed before the fields are set.
    this.radio.removeDialog(3);
    this.radio.loadTask = null;
    this.radio.pendingItem = null;
    this.radio.trackInfoTitle = this.item.title;
    // Fields are blanked so nothing from a previously shown track remains.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
