/*
 * Runnable built with a Radio91782 and one AudioItem; when run, it replaces dialog 3 with dialog
 * 2, filled from the item alone.
 */
package net.mivorio.dev278432.app444400;

/**
 * Shows the track info dialog with only title and description. All other fields are cleared so
 * nothing is left from an earlier item.
 */
final class Radio91782TrackInfoFallback implements Runnable {
    final /* synthetic */ Radio91782 radio;
    final /* synthetic */ AudioItem item;

    Radio91782TrackInfoFallback(Radio91782 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    final public void run() {
        // Dialog 3 is removed first, as in the callback with lookup results.
        this.radio.removeDialog(3);
        // Both trackInfoTask and trackInfoItem are dropped before any field is set, unlike the
        // result callback, which clears trackInfoItem last.
        this.radio.trackInfoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // trackInfoScrollY goes back to 0 for the new item.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
