package net.mivorio.dev278432.app444400;

/**
 * Fills the track info fields from a lookup result and shows the info dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio157343 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio157343 radioA, AudioItem itemA) {
		radio = radioA;
		item = itemA;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);	// loading dialog
		radio.pausePlaying();
		
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year; 		
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		// Runs after every field and the showing flag are set.
		radio.saveState();
		radio.showDialog(2);	// track info dialog
	}
}
