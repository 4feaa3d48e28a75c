/*
 * Runnable for Radio87649 that ends a lookup which produced no tags. It clears infoTask, fills the
 * info fields from the captured item, blanks artist, album, year and shoutcast, resets the scroll
 * to the top and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio87649TrackInfoFallback implements Runnable {
	Radio87649TrackInfoFallback(Radio87649 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio87649 radio;
	final AudioItem item;

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description. Unlike the track-meta
		// callback, pendingItem is cleared before the fields are set.
		this.radio.removeDialog(3);
		this.radio.infoTask = null;
		this.radio.pendingItem = null;
		this.radio.infoTitle = this.item.title;
		this.radio.infoArtist = "";
		this.radio.infoAlbum = "";
		this.radio.infoYear = "";
		this.radio.infoShoutcast = "";
		this.radio.infoDescription = this.item.description;
		this.radio.infoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
