/*
 * Callback for a finished track-info lookup of one item. It closes dialog 3, clears the radio's
 * lookup task, and copies the item's title and description plus any returned tags into the info
 * fields. It then clears the pending item and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio140765TrackInfoListener implements TrackInfoCallback {
    final Radio140765 radio;
    final AudioItem item;

    Radio140765TrackInfoListener(Radio140765 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo tags) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.infoTitle = item.title;

        // Missing tags blank artist, album and year so the previous track's values are not shown.
        if (tags != null) {
            radio.infoArtist = tags.artist;
            radio.infoAlbum = tags.album;
            radio.infoYear = tags.year;
        } else {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }

        // Shoutcast text is always cleared here.
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Here the pending item is cleared after the fields are set, not before them.
        radio.trackInfoItem = null;

        radio.showDialog(2);
    }
}
