/*
 * Callback that takes fetched track metadata for one item and shows it on the Radio140764 it
 * holds. It closes dialog 3, clears the running task, fills the info fields from the item and the
 * metadata, resets the scroll offset to 0, clears the pending item and then opens dialog 2, which
 * reads those fields.
 */
package net.mivorio.dev278432.app444400;

final class Radio140764TrackInfoListener implements TrackInfoCallback {
	final Radio140764 outer;
	final AudioItem item;

	Radio140764TrackInfoListener(Radio140764 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.infoTask = null;
		// The title and description always come from the item.
		outer.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left blank.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(2);
	}
}
