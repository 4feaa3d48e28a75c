/*
 * Callback that completes a tag lookup for one item on behalf of Radio87568. It removes dialog 3,
 * clears metadataTask and writes the item's title and description plus the TrackInfo's artist,
 * album and year into the activity's fields. Last, it clears pendingTrackInfoItem and shows dialog
 * 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio87568TrackInfoLoadCallback implements TrackInfoCallback {

    final Radio87568 outer;

    final AudioItem item;

    Radio87568TrackInfoLoadCallback(Radio87568 outer_, AudioItem item_) {
        outer = outer_;
        item = item_;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Same sequence as Radio87568TrackInfoFallbackTask, except a non-null trackInfo supplies
        // artist, album and year.
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast text is blanked because this path only reads tags, so no server details
        // from an earlier stream stay in the dialog.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Runs after every field is set and before showingTrackInfo and showDialog(2).
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }

}
