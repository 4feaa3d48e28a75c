/*
 * Runnable that completes a Radio87555 track info request for one item without any looked-up
 * details. Clearing pendingTask and pendingTrackItem marks the request as over. Every field dialog
 * 2 shows is written, and showingTrackInfo is set before showDialog(2), so the dialog reads this
 * item's values.
 */
package net.mivorio.dev278432.app444400;

final class Radio87555ShowTrackInfoRunnable implements Runnable {
    final Radio87555 owner;
    final AudioItem item;

    Radio87555ShowTrackInfoRunnable(Radio87555 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only the title and description. Unlike Radio87555TrackInfoReadyCallback, the
        // pending item is cleared before the fields are filled.
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
