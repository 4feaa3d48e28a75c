/*
 * Runnable that shows dialog 2 on Radio91779 from the item alone. It removes dialog 3 and clears
 * pendingTask and pendingItem first. It then copies title and description and blanks artist,
 * album, year and shoutcast.
 */
package net.mivorio.dev278432.app444400;

final class Radio91779TrackInfoFallback implements Runnable {
	final Radio91779 radio;
	final AudioItem item;

	Radio91779TrackInfoFallback(Radio91779 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		// Every field is reset so nothing from an earlier item stays in the dialog before it is
		// shown.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo=true;
		radio.showDialog(2);
	}
}
