package net.mivorio.dev278432.app444400;

final class Radio91779$16 implements TrackInfoCallback {
	final Radio91779 radio;
	final AudioItem item;

	Radio91779$16(Radio91779 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.unregisterResultsContextMenu();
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
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription=item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo=true;
		radio.applySongSeparationMode();
		// Shown last, after updateTrackInfo, so the dialog gets the new values.
		radio.showDialog(2);
	}
}
