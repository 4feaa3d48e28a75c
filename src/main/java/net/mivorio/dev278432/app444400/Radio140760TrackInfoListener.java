/*
 * Takes the result of a track info lookup for the item given at construction and copies it into
 * the outer activity's track info fields, then switches from dialog 3 to dialog 2. A null result
 * still opens dialog 2, with artist, album and year blanked, so only the title and description
 * show.
 */
package net.mivorio.dev278432.app444400;

final class Radio140760TrackInfoListener implements TrackInfoCallback {
	final Radio140760 outer;
	final AudioItem item;

	Radio140760TrackInfoListener(Radio140760 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Hide progress bar
		outer.removeDialog(3);
		outer.trackInfoTask = null;

		// The title always comes from the item, whatever the lookup returned.
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			// No info
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		outer.trackInfoShoutcast = "";

		// Fall back to generic description
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;

		// The flag is set before the pending item is cleared.
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;

		// Show dialog
		outer.showDialog(2);
	}
}
