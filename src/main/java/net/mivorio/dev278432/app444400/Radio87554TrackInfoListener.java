package net.mivorio.dev278432.app444400;

final class Radio87554TrackInfoListener implements TrackInfoCallback {

	final Radio87554 this$0;
	final AudioItem val$item;

	Radio87554TrackInfoListener(final Radio87554 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Clears dialog 3 and any track info dialogs before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.currentTask = null;

		this.this$0.trackInfoTitle = this.val$item.title;

		// A null trackInfo leaves artist, album and year empty. The title and description always
		// come from the item.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		// Cleared in every case, whatever the fetched info holds.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingItem = null;
		this.this$0.showDialog(2);
	}
}
