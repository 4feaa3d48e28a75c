package net.mivorio.dev278432.app444400;

final class Radio209744TrackInfoListener
  implements TrackInfoCallback
{
  final Radio209744 this$0;
  final AudioItem val$item;

  Radio209744TrackInfoListener(Radio209744 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    this$0.infoTask = null;

    this$0.trackInfoTitle = val$item.title;
    // Without track info, artist, album and year are cleared so values from an earlier item do
    // not show.
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    // Set before showDialog(2) so the dialog is built in track-info mode.
    this$0.showingTrackInfo = true;
    this$0.trackInfoItem = null;
    this$0.showDialog(2);
  }
}
