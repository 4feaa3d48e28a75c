/*
 * Runnable bound to one audio item that opens dialog 2 on Radio87564 without any lookup, after
 * closing dialog 3.
 */
package net.mivorio.dev278432.app444400;

final class Radio87564TrackInfoFallback implements Runnable
{
    final Radio87564 radio;
    final AudioItem item;
    Radio87564TrackInfoFallback( Radio87564 radio, AudioItem item )
    {
      this.radio = radio;
      this.item = item;
    }
    @Override
    public final void run( )
    {
      // This is the fallback when no track details exist. Only the item's title and description
      // are shown. The other fields are cleared so values from an earlier item do not appear.
      this.radio.removeDialog( 3 );
      // infoLoadTask and pendingTrackItem are cleared before the dialog opens, so the activity
      // holds no task or pending item for this lookup.
      this.radio.infoLoadTask = null;
      this.radio.pendingTrackItem = null;
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // The scroll position starts at 0, so the new text is not shown at an earlier item's offset.
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog( 2 );
    }
}
