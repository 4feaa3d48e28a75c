/*
 * Handles a finished TrackInfo lookup for one item by copying its artist, album and year, together
 * with the item's own title and description, into the owner's track-info fields, then swapping
 * dialog 3 for dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio262836TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio262836 owner;
	final AudioItem item;
	
	Radio262836TrackInfoLoadedCallback(Radio262836 radio262836, AudioItem audioItem) {
		owner = radio262836;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Null track info gives empty artist, album and year fields. The owner's fields are all
		// set before dialog 2 is shown, so its views show consistent values.
		owner.removeDialog(3);
		owner.loadTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio262836 activity = owner;
		// The scroll offset is reset to 0, so a new track's text does not open at the previous
		// offset.
		activity.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}

}
