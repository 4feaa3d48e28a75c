/*
 * Completion callback for a Radio87545 track info lookup. It swaps the progress dialog for dialog
 * 2, filled from the TrackInfo tags plus the captured item's title and description.
 */
package net.mivorio.dev278432.app444400;

final class Radio87545TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Radio87545 radio;
	final AudioItem item;
	
	Radio87545TrackInfoLoadedCallback(final Radio87545 radio, final AudioItem item) {
		this.item = item;
		this.radio = radio;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {		
		// dialog 3 shows the loading progress, dialog 2 the track info
		radio.removeDialog(3);
		// trackInfoTask is cleared at once. pendingTrackItem is cleared only once the fields are
		// set.
		radio.trackInfoTask = null;
		
		radio.trackTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year blank and the
		// item's own title and description.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
       		radio.trackAlbum = "";
       		radio.trackYear = "";
		}
		// Shoutcast text is blank on this path, whatever trackInfo holds.
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);

		return;
	}
	
}
