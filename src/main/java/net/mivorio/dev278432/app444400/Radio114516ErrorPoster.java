/*
 * Runnable that replaces Radio114516's loading dialog with the track-info dialog when an item's
 * tags cannot be read, showing only the item's title and description. It also drops infoTask and
 * pendingTrackItem, so the activity no longer holds a lookup in progress.
 */
package net.mivorio.dev278432.app444400;

    final class Radio114516ErrorPoster implements Runnable {

	final AudioItem item;

	Radio114516ErrorPoster(Radio114516 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Uses the same fields as the track-info callback, but artist, album and year are always
		// blank. Here the pending item is cleared before the fields change.
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingTrackItem = null;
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

	final Radio114516 radio;
}
