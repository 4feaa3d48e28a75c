/*
 * Callback that turns a track tag lookup for one item into track info dialog 2 of a Radio188218
 * activity. It removes progress dialog 3 and clears trackInfoTask, fills the fields from the
 * result and the item, resets the scroll offset, clears trackInfoItem and only then calls
 * showDialog(2).
 */
package net.mivorio.dev278432.app444400;

final class Radio188218TrackInfoListener implements TrackInfoCallback
{
    Radio188218TrackInfoListener(Radio188218 activity, AudioItem item)
    {
        this.outer = activity;
        this.item = item;
    }

    /**
     * A null trackInfo sets artist, album and year to empty strings, so no earlier track's values
     * remain. Title and description always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        if(trackInfo != null)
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
        // The shoutcast text is blanked for every tag result, whatever trackInfo holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }

    final AudioItem item;
    final Radio188218 outer;
}
