package net.mivorio.dev278432.app444400;

final class ShowTrackInfoRunnable implements Runnable
{
    final Radio262792 outer;
    final AudioItem item;

    ShowTrackInfoRunnable( Radio262792 activity, AudioItem item )
    {
        outer = activity;
        this.item = item;
    }

    /**
     * Shows only the item's title and description. Artist, album, year and shoutcast are always
     * blank here.
     */
    @Override
    public final void run()
    {
        outer.removeDialog( 3 );
        outer.clearTrackInfo();
        outer.resetPlaybackViews();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog( 2 );
    }

}
