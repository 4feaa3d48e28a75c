/*
 * Applies a track-info lookup result for one audio item to a Radio87702. Dialog 3 is removed and
 * the pending task cleared. The item's title and description are stored along with any artist,
 * album and year, and then dialog 2 is shown.
 */
package net.mivorio.dev278432.app444400;

final class Radio87702TrackInfoListener implements TrackInfoCallback {
	Radio87702TrackInfoListener(Radio87702 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;

		// Store song info attributes to be shown in a pop-up dialog
		radio.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			// With no track info, artist, album and year are blanked so a previous track's values
			// don't remain.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Shoutcast is blank on every path, whether or not trackInfo is null.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.currentItem = null;
		radio.showDialog(2);
	}

	final Radio87702 radio;
	final AudioItem audioItem;
}
