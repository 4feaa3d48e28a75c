/*
 * Fills Radio87710's track fields from a TrackInfoCallback result for one AudioItem, then shows
 * dialog 2 in place of dialog 3.
 */
package net.mivorio.dev278432.app444400;

final class Radio87710TrackInfoCallback implements TrackInfoCallback {
	final Radio87710 radio;
	final AudioItem item;

	Radio87710TrackInfoCallback(Radio87710 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The text fields are filled before the scroll position is reset and the dialog is shown.
		radio.removeDialog(3);
		// The lookup has completed, so the task reference is dropped.
		radio.infoTask = null;
		radio.trackTitle = item.title;
		// Without track info, artist, album and year are cleared rather than left from an earlier
		// track.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		}
		else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		// The Shoutcast text is always blank here, and the description always comes from the item.
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// infoItem is cleared only after all fields are set.
		radio.infoItem = null;
		radio.showDialog(2);
	}
}
