/*
 * Converts a TrackInfoCallback result for one AudioItem into Radio91753's track fields and opens
 * dialog 2. Title and description always come from the item, and only artist, album and year come
 * from the result.
 */
package net.mivorio.dev278432.app444400;

final class Radio91753TrackInfoListener implements TrackInfoCallback {
    final Radio91753 radio;
    final AudioItem item;

    Radio91753TrackInfoListener(Radio91753 radio, AudioItem item) {
         this.radio = radio;
         this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackTitle = item.title;
		// A null info clears artist, album and year, so values from the previous track are not
		// shown.
		if (info != null) {
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackYear = info.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		// The Shoutcast text is blank on this path whatever the result.
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// Cleared after every field is set, just before showDialog(2).
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}
}
