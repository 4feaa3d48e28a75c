package net.mivorio.dev278432.app444400;

final class Radio209745$17 implements Runnable {
	final Radio209745 radio;
	final AudioItem item;

	Radio209745$17(Radio209745 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    /**
     * Same outcome as a null trackInfo in Radio209745$16, with only title and description filled
     * in.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio209745.access$5300(radio);
        Radio209745.access$5500(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio209745.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
