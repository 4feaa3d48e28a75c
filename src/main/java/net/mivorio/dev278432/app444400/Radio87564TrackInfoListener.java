/*
 * Callback for a track info lookup on one audio item. It copies the result into the trackInfo
 * fields of Radio87564, clears infoLoadTask and pendingTrackItem, and then opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio87564TrackInfoListener
  implements TrackInfoCallback
{
  final Radio87564 radio;
  final AudioItem item;

  Radio87564TrackInfoListener(Radio87564 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Closes dialog 3 and then shows the track details in dialog 2. Title and description always
    // come from the item.
    this.radio.removeDialog(3);
    this.radio.infoLoadTask = null;
    this.radio.trackInfoTitle = this.item.title;
    // When trackInfo is null, artist, album and year are cleared to empty strings rather than kept
    // from the previous item.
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
    // The shoutcast field is always blank here, whatever the lookup returned.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // Scroll goes back to 0 so the dialog opens at the top of the new text.
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.pendingTrackItem = null;
    this.radio.showDialog(2);
  }
}
