package net.mivorio.dev278432.app444400;

final class Radio188218$16 implements TrackInfoCallback
{
    Radio188218$16(Radio188218 activity, AudioItem item)
    {
        this.outer = activity;
        this.val$item = item;
    }

    /**
     * A null trackInfo sets artist, album and year to empty strings, so no earlier track's values
     * remain. Title and description always come from the item.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.cancelTrackInfoCaller();
        outer.trackInfoTitle = val$item.title;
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
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoViews();
        outer.showDialog(2);
    }

    final AudioItem val$item;
    final Radio188218 outer;
}
