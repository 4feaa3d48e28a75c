/*
 * TrackInfoCallback for one track on a Radio114523 screen. On the result it closes dialog 3 and
 * drops trackInfoTask, writes title and description from the track and artist, album and year from
 * the info, resets the scroll offset, marks the info as showing, clears gettingTrackInfoItem and
 * only then opens dialog 2, so the dialog reads fields already in place.
 */
package net.mivorio.dev278432.app444400;

final class Radio114523TrackInfoListener implements TrackInfoCallback {
  final Radio114523 radio;
  final AudioItem track;

  Radio114523TrackInfoListener(Radio114523 radio, AudioItem track) {
    this.radio = radio;
    this.track = track;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.trackInfoTitle = this.track.title;
    // Without info, artist, album and year are cleared to empty strings so values from an earlier
    // track are not shown.
    if (info != null) {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    } 
    // Always cleared for this track.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.track.description;
    this.radio.trackInfoScrollY = 0;
    // Set before showDialog so the flag is already true when dialog 2 is shown.
    this.radio.showingTrackInfo = true;
    this.radio.gettingTrackInfoItem = null;
    this.radio.showDialog(2);
  }
}
