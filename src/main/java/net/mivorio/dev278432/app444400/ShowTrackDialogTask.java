package net.mivorio.dev278432.app444400;

final class ShowTrackDialogTask implements Runnable {
	final Radio87552 radio;
	final AudioItem item;
	ShowTrackDialogTask(Radio87552 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.droidream();
		radio.allowResume();
		radio.trackInfoTitle = item.title;
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
		radio.refreshMetadata();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
