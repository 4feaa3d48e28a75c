package net.mivorio.dev278432.app444400;

/**
 * Fills the activity's player fields from the fetched track info, then switches dialogs.
 */
final class Radio114524TrackInfoListener implements TrackInfoCallback {
	final Radio114524 radio;
	final AudioItem item;
	
	Radio114524TrackInfoListener(Radio114524 activity, AudioItem track) {
		radio = activity;
		item = track;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3); 
		// This runs before the fields are assigned so their new values are not wiped.
		radio.clearTransientFields();
		radio.radioUrl = item.uri;
		if (trackInfo != null) {
			radio.artistName = trackInfo.artist;
			radio.trackName = trackInfo.title;
			radio.trackAlbum = trackInfo.album;
		}
		else {
			// Null track info gives empty strings, never null.
			radio.artistName = "";
			radio.trackName = "";
			radio.trackAlbum = "";
		}
		radio.trackArtwork = "";
		radio.radioName = item.title;
		radio.showMediaButtons();
		radio.started = true;
		radio.showTrackInfo();
		radio.showDialog(2); 
	}

}
