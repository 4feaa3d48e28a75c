/*
 * Runnable that closes dialog 3 and drops the radio's task and pending track. It fills the track
 * fields from the captured item with blank tags, then opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

/**
 * Shows the item's title and description with artist, album and year left blank.
 */
final class Radio157343ShowTrackInfoRunnable implements Runnable {
	final Radio157343 radio;
	final AudioItem item;
	
	Radio157343ShowTrackInfoRunnable(Radio157343 radioA, AudioItem itemA) {
		radio = radioA;
		item = itemA;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);	// loading dialog
		radio.trackInfoTask = null;
		// Cleared before the track fields and the showing flag change.
		radio.pendingTrack = null;
		
		radio.trackInfoTitle = item.title; 
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Offset restarts at zero for the new item.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);	// track info dialog
	}
}
