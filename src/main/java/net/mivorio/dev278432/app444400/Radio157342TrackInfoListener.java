/*
 * Callback for a finished track-info lookup tied to one item. It removes dialog 3 and clears the
 * task. It fills title and description from the item and the tag fields from the result or with
 * blanks. It then sets the showing flag, clears the pending item and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio157342TrackInfoListener implements TrackInfoCallback {
    final Radio157342 activity;
    final AudioItem item;

    Radio157342TrackInfoListener(final Radio157342 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Title and description always come from the item, so they are filled even when trackInfo is
     * null.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // The task reference is dropped before the fields are filled, while the pending item stays
        // set until just before the dialog opens.
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens dialog 2, with artist, album and year blank.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // No stream status exists for a file, so it is always cleared.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // The pending item is cleared after all fields, immediately before dialog 2 is shown.
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
