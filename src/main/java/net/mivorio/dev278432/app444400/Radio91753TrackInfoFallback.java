/*
 * Runnable that shows dialog 2 on Radio91753 for an item without lookup data. It removes dialog 3
 * and clears trackInfoTask and pendingTrackItem before the fields are filled, then sets
 * trackInfoScrollY to 0.
 */
package net.mivorio.dev278432.app444400;

final class Radio91753TrackInfoFallback implements Runnable {
    final Radio91753 radio;
    final AudioItem item;

    Radio91753TrackInfoFallback(Radio91753 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
	
    @Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		// Fills the track fields from the item alone. Artist, album, year and shoutcast are
		// cleared to empty strings.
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
