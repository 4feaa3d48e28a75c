package net.mivorio.dev278432.app444400;

final class TrackInfoFallbackRunnable implements Runnable {

  final Radio87567 radio;
  final AudioItem item;

  TrackInfoFallbackRunnable(Radio87567 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio87567.resetTrackInfoState(radio);
    Radio87567.prepareTrackInfoDialog(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio87567.updateTrackInfoText(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
