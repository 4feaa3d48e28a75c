package net.mivorio.dev278432.app444400;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio262792 outer;
    final AudioItem item;

    TrackInfoLoadedCallback( Radio262792 activity, AudioItem item )
    {
        outer = activity;
        this.item = item;
    }


    /**
     * Fields are set before refreshTrackInfoViews so the views read the new values. A null
     * trackInfo blanks artist, album and year instead of keeping earlier values.
     */
    @Override
    public final void onTrackInfo( TrackInfo trackInfo )
    {
                outer.removeDialog( 3 );
                outer.clearTrackInfo();
                outer.trackTitle = item.title;

                if ( trackInfo != null )
                {
                    outer.trackArtist = trackInfo.artist;
                    outer.trackAlbum = trackInfo.album;
                    outer.trackYear = trackInfo.year;
                }
                else
                {
                    outer.trackArtist = "";
                    outer.trackAlbum = "";
                    outer.trackYear = "";
                }

                outer.trackShoutcast = "";
                outer.trackDescription = item.description;
                outer.refreshTrackInfoViews();
                outer.showingTrackInfo = true;
                outer.resetPlaybackViews();
                outer.showDialog( 2 );
    }
}
