/*
 * Runnable that opens track info dialog 2 for one item of a Radio209745 activity without a lookup
 * result. It first removes progress dialog 3 and clears pendingTask and pendingItem, then resets
 * the display fields and scroll offset before the dialog is shown.
 */
package net.mivorio.dev278432.app444400;

final class Radio209745TrackInfoFallback implements Runnable {
	final Radio209745 radio;
	final AudioItem item;

	Radio209745TrackInfoFallback(Radio209745 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    /**
     * Same outcome as a null trackInfo in Radio209745TrackInfoListener, with only title and description filled
     * in.
     */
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
