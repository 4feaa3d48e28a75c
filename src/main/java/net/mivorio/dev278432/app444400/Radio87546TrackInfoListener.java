/*
 * Completion callback for a Radio87546 track info lookup. It copies the TrackInfo tags and the
 * captured item's title and description into the activity and shows dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio87546TrackInfoListener implements TrackInfoCallback {

	private final Radio87546 radio;
	private final AudioItem item;

	Radio87546TrackInfoListener(final Radio87546 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is closed and the lookup ended before fields are filled. A null result blanks
		// artist, album and year.
		radio.removeDialog(3);
		this.radio.infoTask = null;

		radio.trackTitle = this.item.title;

		if (result != null) {
			radio.trackArtist = result.artist;
			radio.trackAlbum = result.album;
			radio.trackYear = result.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		
		// Shoutcast text is always blank on this path, so stream figures from an earlier item do
		// not carry over.
		radio.trackShoutcast = "";

		radio.trackDescription = this.item.description;
		
		// The scroll position is reset before showingTrackInfo is set and the item cleared, and
		// dialog 2 is shown last.
		this.radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.infoItem = null;
		radio.showDialog(2);
	}
}
