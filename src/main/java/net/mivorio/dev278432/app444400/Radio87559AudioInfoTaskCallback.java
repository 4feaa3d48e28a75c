/*
 * Track-info callback for Radio87559. When a lookup ends, it fills the activity's trackInfo fields
 * from the item and the optional TrackInfo. It drops the finished infoTask and trackInfoItem
 * references and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio87559AudioInfoTaskCallback implements TrackInfoCallback {

    final Radio87559 radio;
    final AudioItem item;

    Radio87559AudioInfoTaskCallback(Radio87559 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new details.
        radio.removeDialog(3);
        // Clearing infoTask marks the lookup as finished.
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year, so no values
        // remain from an earlier track.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        // Title and description always come from the item, whatever the lookup returned.
        radio.trackInfoDescription = item.description;
        // The scroll is reset so the new text opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // trackInfoItem is cleared only after every field is set, just before the dialog is
        // requested.
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
