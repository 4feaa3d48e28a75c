/*
 * TrackInfoCallback for Radio87649 that turns the tags read for one item into the activity's info
 * fields and opens dialog 2. It removes dialog 3 and clears infoTask first, then takes title and
 * description from the captured item, blanks the shoutcast text and resets the scroll to 0.
 */
package net.mivorio.dev278432.app444400;

final class Radio87649TrackInfoListener implements TrackInfoCallback {
	Radio87649TrackInfoListener(Radio87649 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio87649 radio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		this.radio.removeDialog(3);
		this.radio.infoTask = null;
		this.radio.infoTitle = this.item.title;
		// trackInfo may be null, and artist, album and year are then blanked. pendingItem is cleared
		// after the fields are set.
		if (trackInfo != null) {
			this.radio.infoArtist = trackInfo.artist;
			this.radio.infoAlbum = trackInfo.album;
			this.radio.infoYear = trackInfo.year;
		}
		else {
			this.radio.infoArtist = "";
			this.radio.infoAlbum = "";
			this.radio.infoYear = "";
		}
		this.radio.infoShoutcast = "";
		this.radio.infoDescription = this.item.description;
		this.radio.infoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.pendingItem = null;
		this.radio.showDialog(2);
	}
}
