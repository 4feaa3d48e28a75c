/*
 * Runnable that completes a Radio87556 track info request for an item without looked-up details,
 * so the user still gets a dialog.
 */
package net.mivorio.dev278432.app444400;

/**
 * Fallback that shows only the item's own title and description. Unlike the listener callback, it
 * clears the pending item before setting the fields.
 */
final class Radio87556TrackInfoFallback implements Runnable {
    final /* synthetic */ Radio87556 radio;
    final /* synthetic */ AudioItem item;

    Radio87556TrackInfoFallback(Radio87556 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Clearing currentTask and pendingItem marks the request as finished before any dialog
        // field is written.
        this.radio.currentTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Reset so dialog 2 opens at the top rather than at an earlier description's scroll
        // offset.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
