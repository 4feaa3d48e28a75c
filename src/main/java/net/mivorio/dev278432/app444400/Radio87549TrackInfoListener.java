/*
 * Receives a looked-up TrackInfo for one item and turns it into Radio87549's track info dialog
 * state. The title and description always come from the captured item, and artist, album and year
 * come from the result when there is one. The task reference and current item are cleared, so the
 * request counts as finished before showDialog(2) runs.
 */
package net.mivorio.dev278432.app444400;

final class Radio87549TrackInfoListener implements TrackInfoCallback {
    final Radio87549 radio;
    final AudioItem item;

    Radio87549TrackInfoListener(Radio87549 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown with the new track details.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        
        // Null track info blanks the fields, so values from an earlier track are not shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        
        // Always cleared, because this path has no value for it.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // A new lookup always starts the description at the top rather than at an earlier track's
        // scroll offset.
        radio.trackInfoScrollY = 0;
        
        radio.showingTrackInfo = true;
        radio.currentItem = null;
        radio.showDialog(2);
    }
}
