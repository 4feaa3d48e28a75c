package net.mivorio.dev278432.app444400;

final class Radio121366$17
  implements Runnable
{
  final Radio121366 radio;
  final AudioItem item;

  Radio121366$17(Radio121366 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same sequence as the TrackInfoCallback path with null info, except access$5500 runs before
    // the fields are set.
    this.radio.removeDialog(3);
    Radio121366.access$5300(this.radio);
    Radio121366.access$5500(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // Fields are blanked so nothing from a previously shown track remains.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio121366.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
