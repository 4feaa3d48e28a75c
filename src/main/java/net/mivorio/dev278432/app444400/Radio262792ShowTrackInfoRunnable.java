/*
 * Runnable that opens track info dialog 2 for one item of a Radio262792 activity without a lookup
 * result. It removes progress dialog 3 and clears infoTask and trackInfoItem before filling the
 * fields, resets the scroll offset and sets showingTrackInfo, then shows the dialog.
 */
package net.mivorio.dev278432.app444400;

final class Radio262792ShowTrackInfoRunnable implements Runnable
{
    final Radio262792 outer;
    final AudioItem item;

    Radio262792ShowTrackInfoRunnable( Radio262792 activity, AudioItem item )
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
        outer.infoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog( 2 );
    }

}
