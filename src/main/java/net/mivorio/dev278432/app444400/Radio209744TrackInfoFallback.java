package net.mivorio.dev278432.app444400;

final class Radio209744$17
  implements Runnable
{
  final Radio209744 this$0;
  final AudioItem val$item;

  Radio209744$17(Radio209744 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Radio209744.access$5300(this$0);
    Radio209744.access$5500(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    Radio209744.access$5000(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
