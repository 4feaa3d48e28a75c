package net.mivorio.dev278432.app444400;

final class Radio87708TrackInfoFallback
  implements Runnable
{
  final Radio87708 this$0;
  final AudioItem val$item;

  Radio87708TrackInfoFallback(Radio87708 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    // Same display as the track-info callback with null info. Only title and description come from
    // the item.
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.currentItem = null;
    // All other text fields are blanked so nothing from an earlier track stays visible.
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
