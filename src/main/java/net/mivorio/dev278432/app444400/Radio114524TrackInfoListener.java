package net.mivorio.dev278432.app444400;

/**
 * Fills the activity's track info fields from the fetched track info, then switches dialogs.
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
		// The finished task is cleared before the fields are assigned.
		radio.trackInfoTask = null;
		radio.trackInfoDescription = item.description;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoYear = trackInfo.year;
			radio.trackInfoAlbum = trackInfo.album;
		}
		else {
			// Null track info gives empty strings, never null.
			radio.trackInfoArtist = "";
			radio.trackInfoYear = "";
			radio.trackInfoAlbum = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoTitle = item.title;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2); 
	}

}
