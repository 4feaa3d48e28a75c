/*
 * Turns one item's lookup result into Radio87552's track info fields. Artist, album and year come
 * from the result, or become empty strings when it is null. Everything else comes from the
 * captured item. trackInfoTask and pendingTrack are cleared to end the request.
 */
package net.mivorio.dev278432.app444400;

final class Radio87552TrackInfoCallback implements TrackInfoCallback {
	final Radio87552 radio;
	final AudioItem item;
	Radio87552TrackInfoCallback(Radio87552 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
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
		// All fields are set before the scroll position is reset and showDialog uses them.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrack = null;
		radio.showDialog(2);
	}
}
