package net.mivorio.dev278432.app444400;

final class Radio87564TrackInfoFallback implements Runnable
{
    final Radio87564 this$0;
    final AudioItem val$item;
    Radio87564TrackInfoFallback( Radio87564 radio, AudioItem item )
    {
      this.this$0 = radio;
      this.val$item = item;
    }
    @Override
    public final void run( )
    {
      // This is the fallback when no track details exist. Only the item's title and description
      // are shown. The other fields are cleared so values from an earlier item do not appear.
      this.this$0.removeDialog( 3 );
      this.this$0.infoLoadTask = null;
      this.this$0.pendingTrackItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog( 2 );
    }
}
