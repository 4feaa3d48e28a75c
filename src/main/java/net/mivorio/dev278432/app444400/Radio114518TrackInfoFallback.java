/*
 * Used by Radio114518 when an item's tags cannot be read: the info dialog still opens, built from
 * the item alone with blank tag and shoutcast fields, after the loading dialog and the task
 * reference have been dropped.
 */
package net.mivorio.dev278432.app444400;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Radio114518TrackInfoFallback implements Runnable {
    final AudioItem item;
	final /* synthetic */ Radio114518 radio;
	Radio114518TrackInfoFallback(Radio114518 activity, AudioItem item) {
		radio = activity;
        this.item = item;
	}

	@Override
    public final void run() {
		// 3: progress dialog, 2: track info dialog
		radio.removeDialog(3);
        radio.trackInfoTask = null;
        // Unlike Radio114518TrackInfoListener, the pending item is cleared here before the fields
        // are filled.
        radio.gettingTrackInfo = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
