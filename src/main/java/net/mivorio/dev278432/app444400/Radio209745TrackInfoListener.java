/*
 * Callback that shows the result of a track tag lookup for one item of a Radio209745 activity. It
 * removes progress dialog 3 and clears pendingTask, fills the track info fields from the result
 * and the item, resets the scroll offset and clears pendingItem, and only then opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio209745TrackInfoListener implements TrackInfoCallback {
	final Radio209745 radio;
	final AudioItem item;

	Radio209745TrackInfoListener(Radio209745 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;
        // A null trackInfo still opens dialog 2, with artist, album and year blanked so values
        // from an earlier item are not shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for an item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Every new result starts with a scroll offset of 0.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
