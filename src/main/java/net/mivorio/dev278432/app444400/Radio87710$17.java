package net.mivorio.dev278432.app444400;

final class Radio87710$17 implements Runnable {
	final Radio87710 radio;
	final AudioItem item;

	Radio87710$17(Radio87710 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio87710.clearPendingInfo(radio);
		Radio87710.refreshTrackInfoState(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio87710.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
