/*
 * Receives fetched tags for one captured track and shows them in dialog 2 of the radio screen. It
 * closes dialog 3, clears infoTask and pendingItem, and writes every track info field from the
 * tags and the track. showDialog is called last, after all fields are set.
 */
package net.mivorio.dev278432.app444400;

final class Radio87699TrackInfoListener implements TrackInfoCallback {
	final AudioItem currentTrack;

	final Radio87699 radio;

	Radio87699TrackInfoListener(final Radio87699 radio, final AudioItem currentTrack) {
		this.radio = radio;
		this.currentTrack = currentTrack;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Replaces dialog 3 with dialog 2, which shows the track info fields filled in below.
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = currentTrack.title;
		// Without track info, the artist, album and year are blanked so values from a previous
		// track are not shown.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Only tags arrive through this callback, so the stream section is always emptied.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = currentTrack.description;
		radio.trackInfoScrollY = 0;
		// Set before showDialog so the flag is already true when dialog 2 is built.
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
