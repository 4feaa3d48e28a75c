package net.mivorio.dev278432.app444400;

final class Radio87699$17 implements Runnable {
	final AudioItem val$currentTrack;

	final Radio87699 radio;

	Radio87699$17(final Radio87699 radio, final AudioItem currentTrack) {
		this.radio = radio;
		val$currentTrack = currentTrack;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the title and description; the other fields are cleared so
		// nothing from a previous track remains.
		radio.removeDialog(3);
		Radio87699.access$5300(radio);
		Radio87699.access$5500(radio);
		radio.trackInfoTitle = val$currentTrack.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = val$currentTrack.description;
		Radio87699.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
