package net.mivorio.dev278432.app444400;

final class Radio209744TrackInfoFallback
  implements Runnable
{
  final Radio209744 this$0;
  final AudioItem val$item;

  Radio209744TrackInfoFallback(Radio209744 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.infoTask = null;
    this$0.trackInfoItem = null;
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
