/*
 * Runnable for a Radio262835 activity that closes progress dialog 3 and clears trackInfoTask and
 * trackInfoItem, then fills the track info fields from the item alone, resets the scroll offset,
 * sets showingTrackInfo and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

/**
 * Shows track info without a lookup result: only the item title and description.
 */
final class Radio262835TrackInfoFallback implements Runnable {

    final Radio262835 radio;
    final AudioItem item;

    Radio262835TrackInfoFallback(Radio262835 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
		// Fields from a lookup are cleared so values from a previous item don't show.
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
