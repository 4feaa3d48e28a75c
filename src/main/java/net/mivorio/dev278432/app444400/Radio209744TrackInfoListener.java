package net.mivorio.dev278432.app444400;

final class Radio209744$16
  implements TrackInfoCallback
{
  final Radio209744 this$0;
  final AudioItem val$item;

  Radio209744$16(Radio209744 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Radio209744.access$5300(this$0);

    this$0.infoTitle = val$item.title;
    // Without track info, artist, album and genre are cleared so values from an earlier item do
    // not show.
    if (trackInfo != null)
    {
      this$0.infoArtist = trackInfo.artist;
      this$0.infoAlbum = trackInfo.album;
      this$0.infoGenre = trackInfo.genre;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    Radio209744.access$5000(this$0);
    // Set before showDialog(2) so the dialog is built in track-info mode.
    this$0.showingTrackInfo = true;
    Radio209744.access$5500(this$0);
    this$0.showDialog(2);
  }
}
