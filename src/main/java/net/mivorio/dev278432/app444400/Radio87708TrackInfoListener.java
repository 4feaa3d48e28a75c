/*
 * Receives the TrackInfoCallback result for one AudioItem and fills Radio87708's trackInfo fields
 * for dialog 2. A non-null result supplies artist, album and year, and a null one blanks them. A
 * failed lookup therefore still opens the dialog with the item's own title and description.
 */
package net.mivorio.dev278432.app444400;

final class Radio87708TrackInfoListener
  implements TrackInfoCallback
{
  final Radio87708 radio;
  final AudioItem item;

  Radio87708TrackInfoListener(Radio87708 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown at the end of this method.
    this.radio.removeDialog(3);
    // The lookup has finished, so the task reference is dropped.
    this.radio.infoTask = null;
    this.radio.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Always cleared for this callback, whether or not info is present.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    // Set before currentItem is cleared and showDialog is called.
    this.radio.showingTrackInfo = true;
    this.radio.currentItem = null;
    this.radio.showDialog(2);
  }
}
