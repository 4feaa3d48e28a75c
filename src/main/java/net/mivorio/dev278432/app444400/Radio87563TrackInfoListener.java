/*
 * Turns a track info lookup for one audio item into the fields Radio87563 keeps for dialog 2, then
 * opens it. Title and description always come from the captured item.
 */
package net.mivorio.dev278432.app444400;

final class Radio87563TrackInfoListener implements TrackInfoCallback {
  final Radio87563 radio;
  final AudioItem item;

  Radio87563TrackInfoListener(final Radio87563 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown. The fields are filled before the scroll
    // position is reset, so dialog 2 is built from them.
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    this.radio.trackInfoTitle = this.item.title;
    // A null result is allowed, and the three fields are then set to empty strings so no earlier
    // item's values remain.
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
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    // pendingTrackItem is cleared only after all fields are filled, just before the dialog opens.
    this.radio.pendingTrackItem = null;
    this.radio.showDialog(2);
  }
}
