/*
 * Applies a lookup result for one item to Radio87554. It removes dialog 3 and clears currentTask
 * and pendingItem, so the request is finished. It then fills the track info fields, resets the
 * scroll offset and sets showingTrackInfo, so the closing showDialog(2) displays this item's
 * details.
 */
package net.mivorio.dev278432.app444400;

final class Radio87554TrackInfoListener implements TrackInfoCallback {

	final Radio87554 radio;
	final AudioItem item;

	Radio87554TrackInfoListener(final Radio87554 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Clears dialog 3 and any track info dialogs before dialog 2 is shown.
		this.radio.removeDialog(3);
		this.radio.currentTask = null;

		this.radio.trackInfoTitle = this.item.title;

		// A null trackInfo leaves artist, album and year empty. The title and description always
		// come from the item.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		// Cleared in every case, whatever the fetched info holds.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// A fresh result always starts at the top of the description.
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.pendingItem = null;
		this.radio.showDialog(2);
	}
}
