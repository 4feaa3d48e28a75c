package net.mivorio.dev278432.app444400;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

  final Radio87567 radio;
  final AudioItem item;

  TrackInfoLoadedCallback(Radio87567 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    Radio87567.resetTrackInfoState(radio);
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
    Radio87567.updateTrackInfoText(radio);
    radio.showingTrackInfo = true;
    Radio87567.prepareTrackInfoDialog(radio);
    radio.showDialog(2);
  }
}
