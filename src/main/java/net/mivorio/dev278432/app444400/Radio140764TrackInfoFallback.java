/*
 * Runnable that shows track info for one item without fetched metadata: it clears the activity's
 * pending task and item, fills the info fields, resets the scroll offset to 0 and swaps dialog 3
 * for dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio140764TrackInfoFallback implements Runnable {
	final Radio140764 outer;
	final AudioItem item;

	Radio140764TrackInfoFallback(Radio140764 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	/**
	 * This shows the same dialog as the track-info callback, using only the item's title and
	 * description with every other field blank.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
