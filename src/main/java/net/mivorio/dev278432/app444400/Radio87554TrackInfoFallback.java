/*
 * Runnable that opens Radio87554's track info dialog for an item without looked-up details. It
 * drops currentTask and pendingItem so the request no longer counts as running. It copies the
 * title and description from the item, resets the scroll offset and sets showingTrackInfo before
 * showDialog(2).
 */
package net.mivorio.dev278432.app444400;

final class Radio87554TrackInfoFallback implements Runnable {

	final Radio87554 radio;
	final AudioItem item;

	Radio87554TrackInfoFallback(final Radio87554 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.currentTask = null;
		// Unlike the fetched-info path, the pending item is cleared here before the fields are
		// filled.
		this.radio.pendingItem = null;
		this.radio.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are always empty on this path.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
