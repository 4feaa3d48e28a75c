/*
 * Callback that receives a track tag lookup for one item of a Radio262835 activity. It removes
 * progress dialog 3, clears trackInfoTask, takes artist, album and year from the result and title
 * and description from the item, resets the scroll offset and clears trackInfoItem before opening
 * dialog 2.
 */
package net.mivorio.dev278432.app444400;

/**
 * Fills the track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Radio262835TrackInfoListener implements TrackInfoCallback {

    final Radio262835 radio;
    final AudioItem item;

    Radio262835TrackInfoListener(Radio262835 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, never null.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared, whatever the lookup returned.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		// Set before showDialog(2).
		radio.showingTrackInfo = true;
		// trackInfoItem is cleared only after all fields are filled.
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}

}
