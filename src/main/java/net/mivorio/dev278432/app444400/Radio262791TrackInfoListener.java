/*
 * Callback that takes a track tag lookup for one item of a Radio262791 activity and shows it in
 * dialog 2. It clears currentTask, fills artist, album and year from the result and title and
 * description from the item, clears trackInfoItem, and sets showingTrackInfo before the dialog
 * opens.
 */
package net.mivorio.dev278432.app444400;

final class Radio262791TrackInfoListener implements TrackInfoCallback {
    final Radio262791 radio;
    final AudioItem item;

    Radio262791TrackInfoListener(Radio262791 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            // With no track info, the fields are blanked so the views do not keep the previous
            // track's values.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always blank here, even when info is present.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields are set before the scroll position is reset and dialog 2 is shown.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // trackInfoItem is cleared only after every field is set, just before the dialog is
        // opened.
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
