/*
 * Shows track info for one item without any lookup: it closes dialog 3, clears the pending task
 * and item, takes the title and description from the item, leaves the other fields empty, and
 * opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class RadioTrackInfoRefresh implements Runnable {
	final Radio209739 radio;
	final AudioItem item;

	RadioTrackInfoRefresh(final Radio209739 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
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
}
