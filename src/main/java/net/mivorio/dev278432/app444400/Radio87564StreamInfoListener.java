/*
 * Reports a stream info lookup for one audio item back to Radio87564, passing results to
 * showTrackInfo and storing HTML from two error codes in lastBadHtml.
 */
package net.mivorio.dev278432.app444400;

final class Radio87564StreamInfoListener implements StreamInfoTask.ItemListener
{
    final Radio87564 radio;
    final AudioItem item;
    Radio87564StreamInfoListener( Radio87564 radio, AudioItem item )
    {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onError( String html, int code )
    {
      // Codes -3 and -1 keep the returned html in lastBadHtml. Any other code is ignored.
      if ( code == StreamInfoTask.ERROR_BAD_HTML ) {
        this.radio.lastBadHtml = html;
      }
      // Any code other than ERROR_NO_PAGE returns here, so for ERROR_BAD_HTML the value stored
      // above is the one kept.
      while ( code != StreamInfoTask.ERROR_NO_PAGE )
        return;
      this.radio.lastBadHtml = html;
    }

    @Override
    public final void onStreamInfo( StreamInfo info )
    {
      // The result is passed on together with the item captured when the listener was created.
      this.radio.showTrackInfo( this.item, info );
    }
}
