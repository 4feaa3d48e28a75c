package net.mivorio.dev278432.app444400;

final class Radio87563$16 implements TrackInfoCallback {
  final Radio87563 radio;
  final AudioItem item;

  Radio87563$16(final Radio87563 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown. The fields are filled before getTrackInfoView
    // so the view is built from them.
    this.radio.removeDialog(3);
    this.radio.hideAlert();
    this.radio.trackInfoTitle = this.item.title;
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
    this.radio.getTrackInfoView();
    this.radio.showingTrackInfo = true;
    this.radio.setupRemoteViewSocialButtons();
    this.radio.showDialog(2);
  }
}
