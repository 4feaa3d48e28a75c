package net.mivorio.dev278432.app444400;

/**
 * Shows track info without a lookup result: only the item title and description.
 */
final class Radio262835$17 implements Runnable {

    final Radio262835 radio;
    final AudioItem item;

    Radio262835$17(Radio262835 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
		radio.removeDialog(3);
		Radio262835.access$5300(radio);
		Radio262835.access$5500(radio);
        radio.trackInfoTitle = item.title;
		// Fields from a lookup are cleared so values from a previous item don't show.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio262835.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
