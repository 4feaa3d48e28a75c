/*
 * Runnable that fills a Radio87702's track-info fields from an audio item alone, with artist,
 * album, year and shoutcast left blank, and then shows dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio87702TrackInfoFallback implements Runnable {
	Radio87702TrackInfoFallback(Radio87702 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Drops the radio's pending task and current item before the dialog opens.
		radio.pendingTask = null;
		radio.currentItem = null;
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio87702 radio;
	final AudioItem audioItem;
}
