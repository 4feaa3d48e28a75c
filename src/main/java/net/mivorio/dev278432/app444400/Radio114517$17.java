package net.mivorio.dev278432.app444400;

    final class Radio114517$17 implements Runnable {

	final AudioItem item;

	Radio114517$17(Radio114517 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.startRefreshSpinner();
		radio.refreshTrackInfoPanel();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio114517 radio;
    }
