/*
 * Runnable for Radio87559 that opens the track-info dialog using only the item's title and
 * description. It drops the infoTask and trackInfoItem references and blanks the remaining fields.
 * It resets the scroll and sets showingTrackInfo before calling showDialog(2).
 */
package net.mivorio.dev278432.app444400;

final class Radio87559TrackInfoFallback implements Runnable {

    final Radio87559 radio;
    final AudioItem item;

    Radio87559TrackInfoFallback(Radio87559 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        // Unlike the callback version, the item is cleared before the fields are filled.
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // Only the item's title and description are shown; every other field is empty.
        radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
