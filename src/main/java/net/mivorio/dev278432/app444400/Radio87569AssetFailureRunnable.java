/*
 * Runnable for Radio87569 that shows dialog 2 with only the item's own title and description after
 * a failed lookup. It first removes dialog 3 and clears infoTask and pendingTrackItem, so no
 * lookup stays recorded as in progress.
 */
package net.mivorio.dev278432.app444400;

final class Radio87569AssetFailureRunnable implements Runnable {
    final Radio87569 radio;
    final AudioItem item;

    Radio87569AssetFailureRunnable(Radio87569 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingTrackItem = null;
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
