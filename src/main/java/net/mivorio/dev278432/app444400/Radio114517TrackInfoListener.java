/*
 * Receives tags for one item on behalf of Radio114517. It closes the loading dialog, clears
 * metadataTask, fills the track-info fields from the tags (or with empty strings when none arrive)
 * and empties the shoutcast text. pendingItem is cleared only after everything else is set, just
 * before the info dialog opens.
 */
package net.mivorio.dev278432.app444400;

    final class Radio114517TrackInfoListener implements TrackInfoCallback {

	final AudioItem item;

	Radio114517TrackInfoListener(Radio114517 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}

	final Radio114517 radio;
    }
