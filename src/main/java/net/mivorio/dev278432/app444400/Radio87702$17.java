package net.mivorio.dev278432.app444400;

final class Radio87702$17 implements Runnable {
	Radio87702$17(Radio87702 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio87702.access$5300(radio);
		Radio87702.access$5500(radio);
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio87702.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio87702 radio;
	final AudioItem audioItem;
}
