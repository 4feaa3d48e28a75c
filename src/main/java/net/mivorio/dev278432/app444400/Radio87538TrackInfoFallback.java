/*
 * Runnable that shows dialog 2 on Radio87538 for one AudioItem using only the item's title and
 * description, for when no tag lookup result is available.
 */
package net.mivorio.dev278432.app444400;

final class Radio87538TrackInfoFallback implements Runnable {
    final Radio87538 radio;
    final AudioItem item;

    Radio87538TrackInfoFallback(Radio87538 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Sets the same fields as the null-trackInfo path of the track info callback, with artist,
        // album, year and Shoutcast text left empty.
        radio.removeDialog(3);
        // loadingTask and pendingTrack are both cleared, so nothing treats a lookup as still
        // running once the dialog opens.
        radio.loadingTask = null;
        radio.pendingTrack = null;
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
