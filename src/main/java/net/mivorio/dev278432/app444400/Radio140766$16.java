package net.mivorio.dev278432.app444400;

final class Radio140766$16 implements TrackInfoCallback {

    final Radio140766 outer;
    final AudioItem item;

    Radio140766$16(Radio140766 radio2, AudioItem audioitem)
    {
        super();
        outer = radio2;
        item = audioitem;
    }

    @Override
     public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown last, after every field is set.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, while title and description still
        // come from the item.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields must be assigned before this call, or the views show the previous values.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.resetTrackState();
        outer.showDialog(2);
    }

}
