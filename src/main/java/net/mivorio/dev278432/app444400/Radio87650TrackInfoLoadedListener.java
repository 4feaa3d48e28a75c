package net.mivorio.dev278432.app444400;

final class TrackInfoLoadedListener implements TrackInfoCallback {
    final Radio87650 activity;
    final AudioItem item;

	TrackInfoLoadedListener(Radio87650 radio87650, AudioItem audioItem) {
		super();
		activity = radio87650;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		// Dialog 3 and any open track-info dialog are removed before the fields are refilled and
		// dialog 2 is shown.
		activity.removeDialog(3);
		activity.dismissTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// A null track clears artist, album and year, so no values from an earlier track are
		// shown.
		if (track != null) {
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = ""; 
		activity.trackInfoDescription = item.description;
		activity.clearRedundantDescription();
		activity.showingTrackInfo = true;
		activity.removeTrackInfoDialog();
		activity.showDialog(2);
	}
}
