/*
 * TrackInfoCallback for one item on a Radio121366 screen. On the result it closes dialog 3, drops
 * loadTask, writes title and description from the item and artist, album and year from the result,
 * resets the scroll offset, marks track info as showing, clears pendingItem and only then opens
 * dialog 2, which reads these fields.
 */
package net.mivorio.dev278432.app444400;

final class Radio121366TrackInfoListener
  implements TrackInfoCallback
{
  final Radio121366 radio;
  final AudioItem item;

  Radio121366TrackInfoListener(Radio121366 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.loadTask = null;
    this.radio.trackInfoTitle = this.item.title;
    // Empty strings replace missing info so the dialog never shows the previous track's artist,
    // album or year.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Always cleared in this path, whatever trackInfo holds.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.pendingItem = null;
    this.radio.showDialog(2);
  }
}
