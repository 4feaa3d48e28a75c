package net.mivorio.dev278432.app444400;

final class Radio140760$17 implements Runnable {
	final Radio140760 outer;
	final AudioItem item;

	Radio140760$17(Radio140760 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Hide progress bar and show generic track info
		outer.removeDialog(3);
		outer.hideTrackInfoProgress();
		outer.updateTrackInfoPanel();

		// The info is reset to the item's own title and description with empty details, the same
		// as the null-info case of the track info callback.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";

		// Fall back to generic description
		outer.trackInfoDescription = item.description;

		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
