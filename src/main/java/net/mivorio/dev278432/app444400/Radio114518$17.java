package net.mivorio.dev278432.app444400;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Radio114518$17 implements Runnable {
    final AudioItem item;
	final /* synthetic */ Radio114518 radio;
	Radio114518$17(Radio114518 radio2, AudioItem item) {
		radio = radio2;
        this.item = item;
	}

	@Override
    public final void run() {
		// 3: progress dialog, 2: track info dialog
		radio.removeDialog(3);
        radio.createTrackInfoDialog();
        // Unlike Radio114518$16, refreshTrackInfo runs here before the fields are filled.
        radio.refreshTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
