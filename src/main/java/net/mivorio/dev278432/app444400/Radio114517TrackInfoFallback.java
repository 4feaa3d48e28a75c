/*
 * Fallback runnable for Radio114517 when an item's tags cannot be read. It closes the loading
 * dialog, clears metadataTask and pendingItem so no lookup counts as running, and opens the info
 * dialog with the item's title and description and blank tag fields.
 */
package net.mivorio.dev278432.app444400;

    final class Radio114517TrackInfoFallback implements Runnable {

	final AudioItem item;

	Radio114517TrackInfoFallback(Radio114517 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.pendingItem = null;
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

	final Radio114517 radio;
    }
