package net.mivorio.dev278432.app444400;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio262836 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio262836 radio262836, AudioItem audioItem) {
		owner = radio262836;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Null track info gives empty artist, album and year fields. The owner's fields are all
		// set before updateTrackInfoViews is called, so the views show consistent values.
		owner.removeDialog(3);
		owner.clearLoadingState();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio262836 activity = owner;
		activity.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.stopTrackInfoLoading();
		owner.showDialog(2);
	}

}
