package net.mivorio.dev278432.app444400;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio87552 radio;
	final AudioItem item;
	ShowTrackInfoCallback(Radio87552 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}
	@Override
	public final void onInfoLoaded(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.droidream();
		radio.trackInfoTitle = item.title;
	    if (info != null) {
		    radio.trackInfoArtist = info.artist;
		    radio.trackInfoAlbum = info.album;
		    radio.trackInfoYear = info.year;
	    } else {
	    	radio.trackInfoArtist = "";
		    radio.trackInfoAlbum = "";
		    radio.trackInfoYear = "";
	    }
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
		// All fields are set before refreshMetadata and showDialog use them.
		radio.refreshMetadata();
		radio.showingTrackInfo = true;
		radio.allowResume();
		radio.showDialog(2);
	}
}
