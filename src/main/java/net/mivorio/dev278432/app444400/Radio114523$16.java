package net.mivorio.dev278432.app444400;

final class Radio114523$16 implements TrackInfoCallback {
  final Radio114523 radio;
  final AudioItem track;

  Radio114523$16(Radio114523 radio, AudioItem track) {
    this.radio = radio;
    this.track = track;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.radio.removeDialog(3);
    Radio114523.access$5300(this.radio);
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
    Radio114523.access$5000(this.radio);
    // Set before showDialog so the flag is already true when dialog 2 is shown.
    this.radio.showingTrackInfo = true;
    Radio114523.access$5500(this.radio);
    this.radio.showDialog(2);
  }
}
