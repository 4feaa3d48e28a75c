/*
 * Runnable that ends a track info request without fetched tags. It marks the request finished on
 * the radio screen, fills the info fields from the captured track alone and opens dialog 2. Its UI
 * calls need the main thread.
 */
package net.mivorio.dev278432.app444400;

final class Radio87699TrackInfoFallback implements Runnable {
	final AudioItem currentTrack;

	final Radio87699 radio;

	Radio87699TrackInfoFallback(final Radio87699 radio, final AudioItem currentTrack) {
		this.radio = radio;
		this.currentTrack = currentTrack;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the title and description; the other fields are cleared so
		// nothing from a previous track remains.
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = currentTrack.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = currentTrack.description;
		// The new content opens scrolled to its top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
