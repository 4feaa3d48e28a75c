/*
 * Turns the result of a non-stream track info lookup into the Radio157343 screen's track info
 * fields, then opens dialog 2 for the item captured at construction.
 */
package net.mivorio.dev278432.app444400;

/**
 * Fills the track info fields from a lookup result and shows the info dialog.
 */
final class Radio157343TrackInfoListener implements TrackInfoCallback {
	final Radio157343 radio;
	final AudioItem item;
	
	Radio157343TrackInfoListener(Radio157343 radioA, AudioItem itemA) {
		radio = radioA;
		item = itemA;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);	// loading dialog
		// Cleared with the loading dialog, so the screen no longer treats a lookup as running.
		radio.trackInfoTask = null;
		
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
		// Emptied because this lookup yields no stream status, so a status left from an earlier
		// stream does not linger.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// Runs after every field and the showing flag are set.
		radio.pendingTrack = null;
		radio.showDialog(2);	// track info dialog
	}
}
