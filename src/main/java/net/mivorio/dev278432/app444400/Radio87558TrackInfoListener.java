package net.mivorio.dev278432.app444400;

final class Radio87558TrackInfoListener implements TrackInfoCallback {
	final Radio87558 this$0;
	final AudioItem item;

	Radio87558TrackInfoListener(Radio87558 radio87558, AudioItem audioitem) {
		this$0 = radio87558;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.trackInfoTitle = item.title;
		// With no details, the fields are set to empty strings rather than null.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Cleared before the scroll position is reset.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;

		this$0.trackInfoScrollY = 0;

		// Set before pendingItem is cleared, which happens only once all the fields are filled.
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
