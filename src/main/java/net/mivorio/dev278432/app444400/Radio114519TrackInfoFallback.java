/*
 * Runnable that replaces dialog 3 with dialog 2 on a Radio114519 screen when no info could be
 * obtained for an item. It drops the screen's metadataLoader and pendingTrack references, fills
 * the track info fields from the item's title and description, resets the scroll offset and marks
 * track info as showing before the dialog opens.
 */
package net.mivorio.dev278432.app444400;

final class Radio114519TrackInfoFallback implements Runnable {

    final Radio114519 radio;
    final AudioItem item;

    Radio114519TrackInfoFallback(Radio114519 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.metadataLoader = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        // No info is available on this path, so every field the item does not supply is cleared to
        // an empty string.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
