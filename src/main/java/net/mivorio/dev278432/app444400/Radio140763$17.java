package net.mivorio.dev278432.app444400;

final class Radio140763$17
  implements Runnable
{
  final Radio140763 radio;
  final AudioItem item;

  Radio140763$17(Radio140763 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same display path as the callback, but without lookup data, so only title and description
    // are filled.
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    this.radio.updateRefreshMenu();
    this.radio.trackTitle = this.item.title;
    this.radio.trackArtist = "";
    this.radio.trackAlbum = "";
    this.radio.trackYear = "";
    this.radio.trackShoutcast = "";
    // All fields must be set before applyTrackInfo, which shows them.
    this.radio.trackDescription = this.item.description;
    this.radio.applyTrackInfo();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
