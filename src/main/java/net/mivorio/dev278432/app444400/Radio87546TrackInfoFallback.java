/*
 * Runnable that opens dialog 2 on Radio87546 for one AudioItem with no tag lookup, showing only
 * the item's title and description.
 */
package net.mivorio.dev278432.app444400;

final class Radio87546TrackInfoFallback implements Runnable {

	private final Radio87546 radio;
	private final AudioItem item;

	Radio87546TrackInfoFallback(final Radio87546 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as a null lookup in Radio87546TrackInfoListener, except the item is cleared
		// before the fields are reset.
		radio.removeDialog(3);
		this.radio.infoTask = null;
		this.radio.infoItem = null;

		radio.trackTitle = this.item.title;

		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";

		radio.trackShoutcast = "";
		radio.trackDescription = this.item.description;
		// The scroll offset is reset so the dialog opens at the top.
		this.radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
