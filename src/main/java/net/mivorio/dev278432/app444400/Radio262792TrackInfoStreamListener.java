/*
 * Stream info lookup listener for one item of a Radio262792 activity. The bad-HTML and no-page
 * error codes leave the returned text in lastBadHtml, other errors are dropped, and a successful
 * result reaches showTrackInfo paired with the bound item.
 */
package net.mivorio.dev278432.app444400;

/**
 * Forwards stream info for one AudioItem to the activity, which shows it for that item.
 */
final class Radio262792TrackInfoStreamListener implements StreamInfoTask.ItemListener
{
     final Radio262792 outer;
     final AudioItem item;

     Radio262792TrackInfoStreamListener( Radio262792 activity, AudioItem item )
    {
         outer = activity;
         this.item = item;
    }

    // Keeps the response for the status codes -3 and -1
    @Override
    public final void onError( String html, int code )
    {
        if ( code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_NO_PAGE )
            outer.lastBadHtml = html;
    }

     @Override
     public final void onStreamInfo( StreamInfo info )
     {
        outer.showTrackInfo( item, info );
    }
}
