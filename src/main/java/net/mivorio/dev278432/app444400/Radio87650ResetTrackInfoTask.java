/*
 * Runnable for Radio87650 used when no tags are available. It removes dialog 3 and clears
 * trackInfoTask and pendingTrackItem. It then shows the item's title and description with every
 * other field blank, resets the scroll and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio87650ResetTrackInfoTask implements Runnable {
	final Radio87650 activity;
	final AudioItem item;

	Radio87650ResetTrackInfoTask(Radio87650 radio87650, AudioItem audioItem) {
		super();
		activity = radio87650;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = ""; 
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
