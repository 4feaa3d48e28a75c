/*
 * Runnable that opens dialog 2 on Radio87544 for one AudioItem without a tag lookup, using only
 * the item's title and description.
 */
package net.mivorio.dev278432.app444400;

final class Radio87544TrackInfoFallback implements Runnable {
    final Radio87544 radio;
    final AudioItem item;

    Radio87544TrackInfoFallback(Radio87544 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // pendingTask and pendingItem are cleared first, which marks the lookup as finished before
        // the dialog fields are refilled.
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // Only the title and description come from the item. The other fields are cleared so that
        // earlier values do not linger.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll starts at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
