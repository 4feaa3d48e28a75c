/*
 * Callback for a finished track-info lookup tied to one item. It removes dialog 3 and clears the
 * radio's lookup task. It takes title and description from the item and artist, album and year
 * from the result when there is one. It then marks the info as showing, clears the pending item
 * and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio140766TrackInfoListener implements TrackInfoCallback {

    final Radio140766 outer;
    final AudioItem item;

    Radio140766TrackInfoListener(Radio140766 radio, AudioItem audioitem)
    {
        super();
        outer = radio;
        item = audioitem;
    }

    @Override
     public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown last, after every field is set.
        outer.removeDialog(3);
        outer.infoTask = null;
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
        // Shoutcast text is blanked in both branches, because only artist, album and year come
        // from the result.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields must be assigned before the dialog opens, or it shows the previous values.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, right before the dialog
        // opens.
        outer.pendingInfoItem = null;
        outer.showDialog(2);
    }

}
