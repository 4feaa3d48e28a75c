/*
 * Handles a finished track info lookup for one item. It closes dialog 3, clears the pending task
 * and item, fills the radio's track info fields from the result and the item, and opens dialog 2.
 * A null result leaves artist, album and year as empty strings, not null.
 */
package net.mivorio.dev278432.app444400;

final class RadioTrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio209739 radio;
	final AudioItem item;

	RadioTrackInfoLoadedCallback(final Radio209739 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
