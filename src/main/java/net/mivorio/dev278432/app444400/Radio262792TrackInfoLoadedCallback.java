/*
 * Callback that turns a track tag lookup for one item into track info dialog 2 of a Radio262792
 * activity. It removes progress dialog 3 and clears infoTask, takes title and description from the
 * item and artist, album and year from the result, and clears trackInfoItem before opening the
 * dialog.
 */
package net.mivorio.dev278432.app444400;

final class Radio262792TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio262792 outer;
    final AudioItem item;

    Radio262792TrackInfoLoadedCallback( Radio262792 activity, AudioItem item )
    {
        outer = activity;
        this.item = item;
    }


    /**
     * Fields are set before the scroll position is reset and dialog 2 is shown. A null
     * trackInfo blanks artist, album and year instead of keeping earlier values.
     */
    @Override
    public final void onTrackInfo( TrackInfo trackInfo )
    {
                outer.removeDialog( 3 );
                outer.infoTask = null;
                outer.trackInfoTitle = item.title;

                if ( trackInfo != null )
                {
                    outer.trackInfoArtist = trackInfo.artist;
                    outer.trackInfoAlbum = trackInfo.album;
                    outer.trackInfoYear = trackInfo.year;
                }
                else
                {
                    outer.trackInfoArtist = "";
                    outer.trackInfoAlbum = "";
                    outer.trackInfoYear = "";
                }

                // The shoutcast section is blank for every tag result, whatever the lookup
                // returned.
                outer.trackInfoShoutcast = "";
                outer.trackInfoDescription = item.description;
                outer.trackInfoScrollY = 0;
                outer.showingTrackInfo = true;
                outer.trackInfoItem = null;
                outer.showDialog( 2 );
    }
}
