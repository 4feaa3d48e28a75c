/*
 * Receives the TrackInfo for one item on behalf of Radio87567, fills the activity's track info
 * fields and shows dialog 2. A non-null TrackInfo supplies artist, album and year, and a null one
 * blanks them. Title and description always come from the captured item, and the shoutcast text is
 * always cleared.
 */
package net.mivorio.dev278432.app444400;

final class Radio87567TrackInfoLoadedCallback implements TrackInfoCallback {

  final Radio87567 radio;
  final AudioItem item;

  Radio87567TrackInfoLoadedCallback(Radio87567 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.infoTask = null;
    radio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }

    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.gettingTrackInfo = null;
    radio.showDialog(2);
  }
}
