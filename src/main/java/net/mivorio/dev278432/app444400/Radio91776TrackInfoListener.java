/*
 * Receives the TrackInfoCallback result for one AudioItem, fills Radio91776's trackInfo fields,
 * then shows dialog 2 in place of dialog 3. A null result still opens the dialog, with artist,
 * album and year blank. getTrackInfoTask is cleared at the start and getTrackInfoItem only after
 * all fields are set.
 */
package net.mivorio.dev278432.app444400;

final class Radio91776TrackInfoListener implements TrackInfoCallback {
    final Radio91776 radio;
    final AudioItem item;

    Radio91776TrackInfoListener(Radio91776 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        // The finished lookup no longer needs to be held.
        this.radio.getTrackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // Null track info blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared. The item's own title and description are used
        // whether or not track info arrived.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Reset to 0 for each new item shown.
        this.radio.trackInfoScrollY = 0;
        // Set before showDialog so the flag is already true when dialog 2 appears.
        this.radio.showingTrackInfo = true;
        this.radio.getTrackInfoItem = null;
        this.radio.showDialog(2);
    }
}
