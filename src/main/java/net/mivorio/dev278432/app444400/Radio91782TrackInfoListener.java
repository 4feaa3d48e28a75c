/*
 * Receives the TrackInfoCallback result for one AudioItem on Radio91782. Title and description
 * always come from the captured item. Artist, album and year come from the result when it is
 * non-null, and the shoutcast text is always blank.
 */
package net.mivorio.dev278432.app444400;

/**
 * Fills the track info fields from the lookup result and then shows dialog 2.
 */
final class Radio91782TrackInfoListener implements TrackInfoCallback {
    final /* synthetic */ Radio91782 radio;
    final /* synthetic */ AudioItem item;

    Radio91782TrackInfoListener(Radio91782 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
        this.radio.removeDialog(3);
        // The lookup is done, so trackInfoTask is dropped at once; trackInfoItem is cleared only
        // after all fields are set.
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // Without a result, artist, album and year become empty strings rather than null.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Reset to 0 for each item shown.
        this.radio.trackInfoScrollY = 0;
        // Every field is assigned before showDialog(2) is called.
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
