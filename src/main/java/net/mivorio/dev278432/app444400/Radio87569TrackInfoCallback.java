/*
 * Completes a tag lookup for Radio87569. It removes dialog 3, clears infoTask and fills the
 * activity's track info fields from the captured item and the TrackInfo, then clears
 * pendingTrackItem and shows dialog 2. Title and description always come from the item, and the
 * TrackInfo supplies only artist, album and year.
 */
package net.mivorio.dev278432.app444400;

final class Radio87569TrackInfoCallback implements TrackInfoCallback {
    final Radio87569 radio;
    final AudioItem item;

    Radio87569TrackInfoCallback(Radio87569 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 shows the details.
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for this kind of item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll is reset to 0 so the new info opens at the top of the dialog.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }
}
