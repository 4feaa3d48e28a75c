/*
 * Callback for a finished tag lookup on one item in Radio114516. It clears infoTask and
 * pendingTrackItem, always empties the shoutcast text, and fills the remaining track-info fields
 * from the item and the tags it received before the info dialog opens.
 */
package net.mivorio.dev278432.app444400;

    final class Radio114516MetadataCallback implements TrackInfoCallback {

	final AudioItem item;

	Radio114516MetadataCallback(Radio114516 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo gives blank strings rather than nulls. The fields are filled before
		// showDialog(2), so the dialog opens with this item's values.
		radio.removeDialog(3);
		radio.infoTask = null;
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
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}

	final Radio114516 radio;
}
