package net.mivorio.dev278432.app444400;

final class Radio87708TrackInfoListener
  implements TrackInfoCallback
{
  final Radio87708 this$0;
  final AudioItem val$item;

  Radio87708TrackInfoListener(Radio87708 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown at the end of this method.
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always cleared for this callback, whether or not info is present.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    // Set before currentItem is cleared and showDialog is called.
    this.this$0.showingTrackInfo = true;
    this.this$0.currentItem = null;
    this.this$0.showDialog(2);
  }
}
