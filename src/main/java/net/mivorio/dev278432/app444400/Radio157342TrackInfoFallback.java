/*
 * Runnable that opens dialog 2 for the captured item using only the item itself. It removes dialog
 * 3, drops the activity's task and pending item, blanks the tag fields, and fills title and
 * description.
 */
package net.mivorio.dev278432.app444400;

/**
 * Same result as the track info callback with null info, except the request is cleared before the
 * fields are set.
 */
final class Radio157342TrackInfoFallback implements Runnable {
    final Radio157342 activity;
    final AudioItem item;

    Radio157342TrackInfoFallback(final Radio157342 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Only title and description are known here. The other fields are blanked so values from an
        // earlier item do not show.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Offset resets to zero so the new content does not open at the previous position.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Opened only after every field and the showing flag are set.
        this.activity.showDialog(2);
    }
}
