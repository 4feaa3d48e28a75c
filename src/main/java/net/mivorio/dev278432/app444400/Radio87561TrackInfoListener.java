/*
 * Receives the result of a track lookup for one AudioItem and copies it into the track info fields
 * of the radio it holds, then removes dialog 3 and shows dialog 2. A null result leaves artist,
 * album and year empty, while title and description always come from the item.
 */
package net.mivorio.dev278432.app444400;

final class Radio87561TrackInfoListener implements TrackInfoCallback {
    final Radio87561 radio;
    final AudioItem item;

    Radio87561TrackInfoListener(Radio87561 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        // pendingTask is cleared before the dialog swap, so the radio no longer treats a lookup as
        // running once this result arrives.
        this.radio.pendingTask = null;
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The stream section is always blanked here, so dialog 2 shows no stream details after
        // this callback.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.currentTrackItem = null;
        this.radio.showDialog(2);
    }
}
