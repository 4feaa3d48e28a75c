/*
 * Callback for a finished track-info lookup on Radio87558. It copies the item's title and
 * description, plus any artist, album and year from the TrackInfo, into the activity's shared
 * fields. It then clears the task reference and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio87558TrackInfoListener implements TrackInfoCallback {
	final Radio87558 radio;
	final AudioItem item;

	Radio87558TrackInfoListener(Radio87558 radio87558, AudioItem audioitem) {
		radio = radio87558;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		// Dropping metadataTask marks this lookup as finished.
		radio.metadataTask = null;
		radio.trackInfoTitle = item.title;
		// With no details, the fields are set to empty strings rather than null.
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Cleared before the scroll position is reset.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// The new text starts scrolled to the top.
		radio.trackInfoScrollY = 0;

		// Set before pendingItem is cleared, which happens only once all the fields are filled.
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
