/*
 * Shows track details built only from the item itself, clearing the pending lookup, filling every
 * track-info field on the owner and then swapping dialog 3 for dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio262836TrackInfoFallbackRunnable implements Runnable {
	final Radio262836 owner;
	final AudioItem item;
	
	Radio262836TrackInfoFallbackRunnable(Radio262836 radio262836, AudioItem audioItem) {
		owner = radio262836;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback that shows the item's own title and description. The artist, album, year and
		// shoutcast fields are blanked so values from an earlier track are not shown.
		owner.removeDialog(3);
		// Both references are cleared here, so the owner keeps nothing of the finished lookup or
		// its item.
		owner.loadTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
