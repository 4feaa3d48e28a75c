/*
 * Completion callback for a Radio87547 track info lookup. It closes dialog 3, fills the activity's
 * track info fields from the TrackInfo and the AudioItem captured at construction, and opens
 * dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio87547TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio87547       radio;
    final AudioItem item;

    Radio87547TrackInfoLoadedCallback(final Radio87547 radio,
                                   final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        // activeTask is cleared at once. pendingTrack is cleared only after all fields are
        // written, just before the dialog opens.
        radio.activeTask = null;
        radio.trackInfoTitle = item.title;

        // Every field is assigned on both paths, so no artist, album or year from a previously
        // shown track remains when trackInfo is null.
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

        // Always cleared for these items, whatever trackInfo holds.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll restarts at the top for each track shown.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrack = null;
        radio.showDialog(2);
    }
}
