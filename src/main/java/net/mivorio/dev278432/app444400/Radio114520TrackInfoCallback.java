/*
 * Called when a track info lookup for one item finishes on a Radio114520 screen. It removes
 * progress dialog 3, drops infoTask, writes title, artist, album, year, shoutcast and description,
 * resets the scroll offset to 0, sets showingTrackInfo and clears trackInfoItem so no item is left
 * marked as in progress, then opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

/**
 * Fills the track info fields for an item and shows dialog 2 in place of dialog 3.
 */
final class Radio114520TrackInfoCallback implements TrackInfoCallback
{
    final Radio114520 radio;
    final AudioItem item;

    Radio114520TrackInfoCallback(final Radio114520 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        // Dropping the reference here means the finished task is no longer held by the screen once
        // its result has arrived.
        radio.infoTask = null;
        
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year. The title and description still come from
        // the item.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared on every path, because this info comes from the item and not from a stream.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        // Shown last, after the track info fields are set, so the dialog opens with the new values.
        radio.showDialog(2);
    }
}
