/*
 * Runnable that opens dialog 2 on Radio91776 using only the item's title and description. It
 * removes dialog 3 and clears getTrackInfoTask and getTrackInfoItem. Artist, album, year and
 * shoutcast are blanked, and trackInfoScrollY is set to 0.
 */
package net.mivorio.dev278432.app444400;

final class Radio91776TrackInfoFallback implements Runnable {
    final Radio91776 radio;
    final AudioItem item;

    Radio91776TrackInfoFallback(Radio91776 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.getTrackInfoTask = null;
        this.radio.getTrackInfoItem = null;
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
