package net.mivorio.dev278432.app444400;

final class Radio87564$17 implements Runnable
{
    final Radio87564 this$0;
    final AudioItem val$item;
    Radio87564$17( Radio87564 radio, AudioItem item )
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
      Radio87564.access$5300( this.this$0 );
      Radio87564.access$5500( this.this$0 );
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Radio87564.access$5000( this.this$0 );
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog( 2 );
    }
}
