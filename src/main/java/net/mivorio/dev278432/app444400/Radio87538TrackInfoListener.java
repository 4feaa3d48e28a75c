/*
 * Completion callback for a Radio87538 track info lookup. It copies the TrackInfo tags and the
 * captured item's title and description into the activity and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio87538TrackInfoListener implements TrackInfoCallback {
    final Radio87538 radio;
    final AudioItem item;

    Radio87538TrackInfoListener(Radio87538 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.loadingTask = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // The chained assignment blanks all three tags, so a null result cannot leave an
            // earlier track's values in place.
            radio.trackInfoYear = radio.trackInfoAlbum = radio.trackInfoArtist = "";
        }
        // Shoutcast text is always cleared because this path fills fields from the track lookup
        // only.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll restarts at the top for each newly shown track.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrack = null;
        radio.showDialog(2);
    }
}
