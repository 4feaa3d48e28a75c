package net.mivorio.dev278432.app444400;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Radio87545 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(final Radio87545 r, final AudioItem i) {
		item = i;
		radio = r;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {		
		// dialog 3 shows the loading progress, dialog 2 the track info
		radio.removeDialog(3);
		radio.hideLoadingDialog();
		
		radio.trackTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year blank and the
		// item's own title and description.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
       		radio.trackAlbum = "";
       		radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		
		radio.updateTrackInfoView();
		radio.showingTrackInfo = true;
		radio.refreshPlaybackUi();
		radio.showDialog(2);

		return;
	}
	
}
