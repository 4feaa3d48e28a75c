package net.mivorio.dev278432.app444400;

final class Radio87558TrackInfoFallback implements Runnable {
	final Radio87558 this$0;
	final AudioItem item;

	Radio87558TrackInfoFallback(Radio87558 radio87558, AudioItem audioitem) {
		this$0 = radio87558;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Shows track info when no details are available. Dialog 3 is removed before dialog 2 is
		// shown.
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = item.title;
		// Every detail field is blanked, so values from the previous track are not left showing.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;

		this$0.trackInfoScrollY = 0;

		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
