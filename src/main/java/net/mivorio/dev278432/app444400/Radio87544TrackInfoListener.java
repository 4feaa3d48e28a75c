/*
 * Completion callback for a Radio87544 track info lookup. It closes dialog 3, fills the activity's
 * track fields from the TrackInfo and the captured AudioItem, and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio87544TrackInfoListener implements TrackInfoCallback {
    final Radio87544 radio;
    final AudioItem item;

    Radio87544TrackInfoListener(Radio87544 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        // pendingTask is cleared at once, while pendingItem stays set until every field has been
        // written.
        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;
        // Without track info the artist, album and year are blanked, so values from an earlier
        // track are not shown.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared, because this path never has shoutcast data.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // All fields are filled before the dialog scrolls back to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        // showDialog comes last, after showingTrackInfo is true and the item has been cleared.
        radio.showDialog(2);
    }
}
