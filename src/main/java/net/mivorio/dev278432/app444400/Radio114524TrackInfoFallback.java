package net.mivorio.dev278432.app444400;

/**
 * Same as the listener with no track info, except that the pending item is cleared before the
 * fields are set.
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
		radio.trackInfoTask = null;
		// Cleared here, before the fields are set, not after them as in the listener.
		radio.trackInfoItem = null;
		radio.trackInfoDescription = item.description;
		radio.trackInfoArtist = "";
		radio.trackInfoYear = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoTitle = item.title;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2); 
	}
}
