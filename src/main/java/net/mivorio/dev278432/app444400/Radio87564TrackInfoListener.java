package net.mivorio.dev278432.app444400;

final class Radio87564TrackInfoListener
  implements TrackInfoCallback
{
  final Radio87564 this$0;
  final AudioItem val$item;

  Radio87564TrackInfoListener(Radio87564 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Closes dialog 3 and then shows the track details in dialog 2. Title and description always
    // come from the item.
    this.this$0.removeDialog(3);
    this.this$0.infoLoadTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // When trackInfo is null, artist, album and year are cleared to empty strings rather than kept
    // from the previous item.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingTrackItem = null;
    this.this$0.showDialog(2);
  }
}
