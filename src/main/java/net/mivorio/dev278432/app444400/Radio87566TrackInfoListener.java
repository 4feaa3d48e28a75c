/*
 * Receives the TrackInfo read for one audio item and publishes it through Radio87566's shared
 * track info fields. It ends the lookup by removing the refreshing dialog and clearing currentTask
 * and pendingItem. Artist, album and year are copied when tags are present, title and description
 * come from the item captured at construction, and then the info dialog opens.
 */
package net.mivorio.dev278432.app444400;

// callback for track info
final class Radio87566TrackInfoListener implements TrackInfoCallback
{
    final AudioItem item;
    final Radio87566 radio;

    Radio87566TrackInfoListener (Radio87566 r, AudioItem ai)
    {
        radio = r;
        item = ai;
    }

    @Override
    public final void onTrackInfo (TrackInfo ti)
    {
        // The refreshing dialog is removed before the info dialog is shown, and the scroll
        // position is reset before showDialog.
        radio.removeDialog (3 /*DLG_REFRESHING_TRACK_INFO*/);
        radio.currentTask = null;

        // The title always comes from the audio item, never from the TrackInfo, so the dialog
        // heading matches the row that was chosen.
        radio.trackInfoTitle = item.title;
        if (ti != null)
        {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        }
        else
        {
            // Empty strings replace the missing info so that the views do not keep the previous
            // track's values.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path, even when track info arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.pendingItem = null;

        radio.showDialog (2 /*DLG_TRACK_INFO*/);
    }
}
