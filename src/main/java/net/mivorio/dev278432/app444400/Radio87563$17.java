package net.mivorio.dev278432.app444400;

final class Radio87563$17 implements Runnable {
  final Radio87563 radio;
  final AudioItem item;

  Radio87563$17(final Radio87563 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    this.radio.hideAlert();
    this.radio.setupRemoteViewSocialButtons();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.getTrackInfoView();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
