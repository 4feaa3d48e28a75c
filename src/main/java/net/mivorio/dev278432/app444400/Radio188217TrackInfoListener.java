/*
 * Receives the result of a track metadata lookup and turns it into the track-info dialog. The
 * activity's shared track-info fields are filled from the held AudioItem and the TrackInfo, then
 * dialog 2 is shown and reads them.
 */
package net.mivorio.dev278432.app444400;

final class Radio188217TrackInfoListener implements TrackInfoCallback
{
	final Radio188217 activity;
	final AudioItem item;
	
	@Override
	public void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed and the finished task let go before dialog 2 opens, so only one
		// of the two dialogs is ever up.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog; only the artist, album and year fall back to empty
		// strings.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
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
		// The pending item is cleared after the fields are filled. Radio188217TrackInfoFallback
		// clears it before filling them.
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
	
	Radio188217TrackInfoListener (Radio188217 radio, AudioItem item) {
		activity = radio;
		this.item = item;
	}
}
