/*
 * Runnable that opens dialog 2 on Radio87710 with only the item's title and description. It first
 * removes dialog 3 and clears infoTask and infoItem, and the other track fields become empty
 * strings.
 */
package net.mivorio.dev278432.app444400;

final class Radio87710ShowTrackInfoFailure implements Runnable {
	final Radio87710 radio;
	final AudioItem item;

	Radio87710ShowTrackInfoFailure(Radio87710 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.infoItem = null;
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
