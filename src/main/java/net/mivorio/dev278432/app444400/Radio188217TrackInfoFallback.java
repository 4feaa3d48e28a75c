/*
 * A Runnable that ends a track-info lookup on the given activity when it runs. It drops dialog 3
 * and forgets the task, then writes the held item's title and description into the activity's
 * track-info fields with the rest blanked and the scroll reset, and opens dialog 2, which reads
 * those fields.
 */
package net.mivorio.dev278432.app444400;

/**
 * Shows dialog 2 with only the item's title and description, leaving every track-info field empty.
 */
final class Radio188217TrackInfoFallback implements Runnable
{

	final Radio188217 activity;
	final AudioItem item;
	
	@Override
	public void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		// The pending item is cleared before the fields are set here, unlike the callback path.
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
	
	Radio188217TrackInfoFallback (Radio188217 radio, AudioItem item) {
		activity = radio;
		this.item = item;
	}
}
