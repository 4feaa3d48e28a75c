/*
 * Runnable that shows track info on Radio87558 using only the item's own title and description. It
 * drops the metadataTask and pendingItem references and fills the shared trackInfo fields. It then
 * resets the scroll and sets showingTrackInfo before asking for dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio87558TrackInfoFallback implements Runnable {
	final Radio87558 radio;
	final AudioItem item;

	Radio87558TrackInfoFallback(Radio87558 radio87558, AudioItem audioitem) {
		radio = radio87558;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Shows track info when no details are available. Dialog 3 is removed before dialog 2 is
		// shown.
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// Every detail field is blanked, so values from the previous track are not left showing.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// A new track's text starts at the top, not where the last one was scrolled.
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
