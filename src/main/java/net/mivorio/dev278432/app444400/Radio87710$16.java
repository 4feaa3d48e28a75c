package net.mivorio.dev278432.app444400;

final class Radio87710$16 implements TrackInfoCallback {
	final Radio87710 radio;
	final AudioItem item;

	Radio87710$16(Radio87710 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The text fields are filled before the views are updated and the dialog is shown.
		radio.removeDialog(3);
		Radio87710.clearPendingInfo(radio);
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
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio87710.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio87710.refreshTrackInfoState(radio);
		radio.showDialog(2);
	}
}
