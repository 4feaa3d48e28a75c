/*
 * Runnable that shows the track info dialog for a Radio114523 track when no info could be read. It
 * closes dialog 3, drops trackInfoTask and gettingTrackInfoItem so nothing is left pending, resets
 * the scroll offset to 0 and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio114523TrackInfoFallback implements Runnable {
  final Radio114523 radio;
  final AudioItem track;

  Radio114523TrackInfoFallback(Radio114523 radio, AudioItem track) {
    this.radio = radio;
    this.track = track;
  }
  
  @Override
  public final void run() {
    // Same fields as the track info callback with no info: only title and description come from
    // the track, the rest are blank.
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.gettingTrackInfoItem = null;
    this.radio.trackInfoTitle = this.track.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.track.description;
    this.radio.trackInfoScrollY = 0;
    // Set before showDialog, matching the callback path.
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
