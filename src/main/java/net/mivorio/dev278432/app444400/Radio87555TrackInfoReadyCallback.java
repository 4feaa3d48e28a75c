/*
 * Fills Radio87555's track info fields from one lookup and then opens dialog 2. The title and
 * description always come from the captured item, trackInfoShoutcast is always blanked, and the
 * scroll offset starts at 0. pendingTask and pendingTrackItem are both cleared, so the request
 * counts as finished.
 */
package net.mivorio.dev278432.app444400;

final class Radio87555TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio87555 owner;
    final AudioItem item;

    Radio87555TrackInfoReadyCallback(Radio87555 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with artist, album and year set to empty strings
        // so no earlier track's values remain.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
