/*
 * TrackInfoCallback for one audio item on a Radio114519 screen. When the lookup returns, it swaps
 * dialog 3 for dialog 2, drops the screen's metadataLoader and pendingTrack references, and writes
 * the track info fields the dialog reads: title and description from the item, artist, album and
 * year from the result, with the shoutcast field always blank and the scroll offset reset to 0.
 */
package net.mivorio.dev278432.app444400;

final class Radio114519TrackInfoListener implements TrackInfoCallback {

    final Radio114519 radio;
    final AudioItem item;

    Radio114519TrackInfoListener(Radio114519 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown below.
        radio.removeDialog(3);
        radio.metadataLoader = null;
        radio.trackInfoTitle = item.title;
        // With no info, artist, album and year are cleared to empty strings, so values from an
        // earlier item never show. Title and description always come from the item.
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
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // Set before showDialog(2).
        radio.showingTrackInfo = true;
        radio.pendingTrack = null;
        radio.showDialog(2);
    }
}
