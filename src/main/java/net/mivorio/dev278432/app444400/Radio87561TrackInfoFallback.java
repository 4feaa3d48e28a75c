/*
 * Runnable for Radio87561 that opens dialog 2 with only the item's title and description. It
 * clears pendingTask and currentTrackItem and blanks the artist, album, year and shoutcast text.
 * It resets the scroll and sets showingTrackInfo, all before the dialog is requested.
 */
package net.mivorio.dev278432.app444400;

final class Radio87561TrackInfoFallback implements Runnable {
    final Radio87561 radio;
    final AudioItem item;

    Radio87561TrackInfoFallback(Radio87561 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.currentTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
