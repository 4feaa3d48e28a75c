package net.mivorio.dev278432.app444400;

/**
 * Fills radio's track-info fields for one item and shows the track info dialog.
 */
final class Radio114518$16 implements TrackInfoCallback {
    final AudioItem item;
	final /* synthetic */ Radio114518 radio;
	Radio114518$16(Radio114518 radio2, AudioItem item) {
		radio = radio2;
        this.item = item;
	}

	@Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
		// 3: progress dialog, 2: track info dialog
		radio.removeDialog(3);
        radio.createTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        // Without track info, the fields get empty strings instead of nulls.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields must be set before prepareTrackInfoDialog, and showDialog comes last.
        radio.prepareTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfo();
        radio.showDialog(2);
	}
}
