package net.mivorio.dev278432.app444400;

final class Radio87564StreamInfoListener implements StreamInfoTask.ItemListener
{
    final Radio87564 this$0;
    final AudioItem val$item;
    Radio87564StreamInfoListener( Radio87564 radio, AudioItem item )
    {
      this.this$0 = radio;
      this.val$item = item;
    }

    @Override
    public final void onError( String html, int code )
    {
      // Codes -3 and -1 keep the returned html in lastBadHtml. Any other code is ignored.
      if ( code == -3 ) {
        this.this$0.lastBadHtml = html;
      }
      while ( code != -1 )
        return;
      this.this$0.lastBadHtml = html;
    }

    @Override
    public final void onStreamInfo( StreamInfo info )
    {
      // The result is passed on together with the item captured when the listener was created.
      this.this$0.showTrackInfo( this.val$item, info );
    }
}
