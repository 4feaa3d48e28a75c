/*
 * Turns a TrackInfoCallback result for one AudioItem into Radio91779's trackInfo fields and
 * replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio91779TrackInfoListener implements TrackInfoCallback {
	final Radio91779 radio;
	final AudioItem item;

	Radio91779TrackInfoListener(Radio91779 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		// The lookup has finished, so pendingTask is dropped here; pendingItem is cleared only
		// after every field is set.
		radio.pendingTask = null;
		radio.trackInfoTitle = item.title;
		// With no track info, the fields are cleared so values from an earlier item are not shown.
		if (trackInfo!=null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast text is always blank here, and title and description always come from the
		// item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription=item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo=true;
		radio.pendingItem = null;
		// Shown last, after every field is set, so the dialog gets the new values.
		radio.showDialog(2);
	}
}
