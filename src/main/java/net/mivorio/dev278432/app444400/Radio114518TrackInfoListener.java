/*
 * Callback for a finished tag lookup in Radio114518. It drops trackInfoTask, fills the track-info
 * fields from the tags and the item, blanks the shoutcast text, puts the saved scroll back at the
 * top, and clears gettingTrackInfo before opening the info dialog.
 */
package net.mivorio.dev278432.app444400;

/**
 * Fills radio's track-info fields for one item and shows the track info dialog.
 */
final class Radio114518TrackInfoListener implements TrackInfoCallback {
    final AudioItem item;
	final /* synthetic */ Radio114518 radio;
	Radio114518TrackInfoListener(Radio114518 activity, AudioItem item) {
		radio = activity;
        this.item = item;
	}

	@Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
		// 3: progress dialog, 2: track info dialog
		radio.removeDialog(3);
        radio.trackInfoTask = null;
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
        // The fields are set first, and showDialog comes last.
        radio.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog, so the activity treats the dialog as open
        // from the start.
        radio.showingTrackInfo = true;
        radio.gettingTrackInfo = null;
        radio.showDialog(2);
	}
}
