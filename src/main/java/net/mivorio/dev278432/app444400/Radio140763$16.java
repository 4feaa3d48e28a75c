package net.mivorio.dev278432.app444400;

final class Radio140763$16
  implements TrackInfoCallback
{
  final Radio140763 radio;
  final AudioItem item;

  Radio140763$16(Radio140763 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. The fields are reset and refilled before
    // applyTrackInfo reads them.
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    this.radio.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackArtist = trackInfo.artist;
      this.radio.trackAlbum = trackInfo.album;
      this.radio.trackYear = trackInfo.year;
    }
    else
    {
      // Without trackInfo the fields are blanked so values from the previous track do not show.
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
    }
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.item.description;
    this.radio.applyTrackInfo();
    this.radio.showingTrackInfo = true;
    this.radio.updateRefreshMenu();
    // showingTrackInfo and the refresh menu are updated before the dialog opens.
    this.radio.showDialog(2);
  }
}
