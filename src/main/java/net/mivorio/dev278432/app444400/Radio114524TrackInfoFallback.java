package net.mivorio.dev278432.app444400;

/**
 * Same as the listener with no track info, except that showTrackInfo runs before the fields are
 * set.
 */
final class Radio114524TrackInfoFallback implements Runnable {
	final Radio114524 radio;
	final AudioItem item;
	
	Radio114524TrackInfoFallback(Radio114524 activity, AudioItem track) {
		radio = activity;
		item = track;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3); 
		radio.clearTransientFields();
		// This shows the fields right after they are cleared.
		radio.showTrackInfo();
		radio.radioUrl = item.uri;
		radio.artistName = "";
		radio.trackName = "";
		radio.trackAlbum = "";
		radio.trackArtwork = "";
		radio.radioName = item.title;
		radio.showMediaButtons();
		radio.started = true;
		radio.showDialog(2); 
	}
}
