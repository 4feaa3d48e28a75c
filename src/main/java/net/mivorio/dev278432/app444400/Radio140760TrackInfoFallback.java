/*
 * Runnable that ends a track info request for an item. It clears the pending task and item, fills
 * the outer activity's track info fields from the item alone, and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio140760TrackInfoFallback implements Runnable {
	final Radio140760 outer;
	final AudioItem item;

	Radio140760TrackInfoFallback(Radio140760 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Hide progress bar and show generic track info
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;

		// The info is reset to the item's own title and description with empty details, the same
		// as the null-info case of the track info callback.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";

		// Fall back to generic description
		outer.trackInfoDescription = item.description;

		// Reset to zero for each new item, so no earlier scroll value carries over.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
