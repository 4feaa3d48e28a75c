/*
 * Runnable for one captured item: it closes dialog 3, drops the radio's lookup task and item,
 * fills the info fields from the item alone and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio140765ClearTrackInfoTask implements Runnable {
    final Radio140765 radio;
    final AudioItem item;

    Radio140765ClearTrackInfoTask(Radio140765 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the info dialog with only the item's title and description. Every tag field is
        // blanked so no earlier track's values remain.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        // Offset restarts at zero, so the position left by the previous view does not carry over.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
