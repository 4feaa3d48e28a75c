/*
 * Turns one lookup for Radio87556 into the screen's track info fields. Artist, album and year come
 * from the result, or become empty strings when it is null, so values from an earlier track do not
 * survive. The title and description always come from the captured item, and trackInfoShoutcast is
 * always blanked.
 */
package net.mivorio.dev278432.app444400;

final class Radio87556TrackInfoListener implements TrackInfoCallback {
    final /* synthetic */ Radio87556 radio;
    final /* synthetic */ AudioItem item;

    Radio87556TrackInfoListener(Radio87556 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The other dialog is removed before the track info dialog is prepared and shown, so only
        // one of them is ever visible.
        this.radio.removeDialog(3);
        this.radio.currentTask = null;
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
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // Cleared together with currentTask, so the request no longer counts as pending when
        // showDialog(2) runs.
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
    }
}
