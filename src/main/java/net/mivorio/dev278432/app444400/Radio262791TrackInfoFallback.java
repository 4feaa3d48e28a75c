/*
 * Runnable that opens track info dialog 2 for one item of a Radio262791 activity when no lookup
 * result exists. It removes progress dialog 3, clears currentTask and trackInfoItem, and blanks
 * artist, album, year and shoutcast so values from an earlier item do not show.
 */
package net.mivorio.dev278432.app444400;

final class Radio262791TrackInfoFallback implements Runnable {
    final Radio262791 radio;
    final AudioItem item;

    Radio262791TrackInfoFallback(Radio262791 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no fetched info: only the title and description come from the item.
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Resets the scroll position after every field has been assigned, and only then shows dialog 2.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
