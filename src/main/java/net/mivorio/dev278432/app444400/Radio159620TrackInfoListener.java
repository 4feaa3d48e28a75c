/*
 * Callback that takes a TrackInfo lookup result for one AudioItem and shows it in Radio159620's
 * track-info dialog. It removes dialog 3 and clears pendingTask. It then fills the activity's
 * track-info fields with the item's title and description and with the artist, album and year from
 * trackInfo. Finally it resets the scroll value, clears pendingItem and shows dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio159620TrackInfoListener implements TrackInfoCallback {
    final Radio159620 radio;

    final AudioItem item;

    Radio159620TrackInfoListener(Radio159620 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with this item's details.
        radio.removeDialog(3);
        radio.pendingTask = null;

        radio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track do not
        // remain.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, and the description always comes from the
        // item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        // pendingItem is cleared only after every field is filled, while pendingTask is cleared at
        // the start.
        radio.pendingItem = null;
        radio.showDialog(2);
    }

}
