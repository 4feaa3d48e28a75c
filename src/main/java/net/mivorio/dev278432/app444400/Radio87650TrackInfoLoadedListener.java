/*
 * TrackInfoCallback for Radio87650 that publishes the tags read for one item. Title and
 * description come from the item captured at construction, artist, album and year come from the
 * TrackInfo, and the shoutcast text is always blanked. pendingTrackItem is cleared just before
 * dialog 2 is shown with the new values.
 */
package net.mivorio.dev278432.app444400;

final class Radio87650TrackInfoLoadedListener implements TrackInfoCallback {
    final Radio87650 activity;
    final AudioItem item;

	Radio87650TrackInfoLoadedListener(Radio87650 radio87650, AudioItem audioItem) {
		super();
		activity = radio87650;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		// Dialog 3 is removed and the lookup task cleared before the fields are refilled and
		// dialog 2 is shown.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null track clears artist, album and year, so no values from an earlier track are
		// shown.
		if (track != null) {
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = ""; 
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
