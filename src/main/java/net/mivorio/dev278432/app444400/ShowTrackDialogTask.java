/*
 * When run, closes dialog 3, drops any pending track-info task and track, fills the radio's
 * track-info fields from the item's title and description with artist, album, year and shoutcast
 * left empty, resets scrolling and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class ShowTrackDialogTask implements Runnable {
	final Radio87552 radio;
	final AudioItem item;
	ShowTrackDialogTask(Radio87552 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
