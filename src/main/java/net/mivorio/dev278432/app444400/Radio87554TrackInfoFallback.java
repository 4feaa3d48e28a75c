package net.mivorio.dev278432.app444400;

final class Radio87554TrackInfoFallback implements Runnable {

	final Radio87554 this$0;
	final AudioItem val$item;

	Radio87554TrackInfoFallback(final Radio87554 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.currentTask = null;
		// Unlike the fetched-info path, the pending item is cleared here before the fields are
		// filled.
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// Artist, album, year and shoutcast are always empty on this path.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
