/*
 * Runnable that ends a Radio87549 track info request for one item without any fetched details. It
 * drops the screen's task and current-item references so nothing stays pending, writes every field
 * dialog 2 displays, and resets the scroll offset so the dialog opens at the top.
 */
package net.mivorio.dev278432.app444400;

final class Radio87549TrackInfoFallback implements Runnable {
    final Radio87549 radio;
    final AudioItem item;

    Radio87549TrackInfoFallback(Radio87549 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Same result as receiving null track info. Title and description come from the item, and all
     * looked-up fields are blank.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.currentItem = null;
        radio.trackInfoTitle = item.title;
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
