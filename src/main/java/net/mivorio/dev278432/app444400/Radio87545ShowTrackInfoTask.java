/*
 * Runnable that shows dialog 2 on Radio87545 for one AudioItem without any looked-up tags, so only
 * the item's title and description appear.
 */
package net.mivorio.dev278432.app444400;

final class Radio87545ShowTrackInfoTask implements Runnable {

	final Radio87545 radio;
	final AudioItem item;
	
	Radio87545ShowTrackInfoTask(final Radio87545 radio, final AudioItem item) {
		this.item = item;
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// dialog 3 shows the loading progress, dialog 2 the track info
		radio.removeDialog(3);
		// Both the task and the pending item are cleared, so the lookup counts as finished.
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;

		radio.trackTitle = item.title;
	
		// Only the item's title and description are shown; the other track fields are cleared so
		// earlier values don't linger.
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		return;
	}
	
}
