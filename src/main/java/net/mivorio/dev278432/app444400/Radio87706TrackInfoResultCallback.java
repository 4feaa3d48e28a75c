/*
 * Turns a TrackInfoCallback result for one AudioItem into the contents of dialog 2 on Radio87706.
 * It clears currentTask and pendingItem and takes artist, album and year from the result when one
 * is present. Title and description always come from the item, and the shoutcast text is blanked
 * before dialog 2 is shown.
 */
package net.mivorio.dev278432.app444400;

final class Radio87706TrackInfoResultCallback implements TrackInfoCallback {
    final Radio87706 radio;
    final AudioItem      item;

    Radio87706TrackInfoResultCallback(Radio87706 radio, AudioItem item) {
        this.radio = radio;
        this.item  = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.trackInfoTitle = item.title;
        // A null track blanks these fields so values from an earlier track are not shown.
        if (track != null) {
            radio.trackInfoArtist  = track.artist;
            radio.trackInfoAlbum   = track.album;
            radio.trackInfoYear    = track.year;
        } else {
            radio.trackInfoArtist  = "";
            radio.trackInfoAlbum   = "";
            radio.trackInfoYear    = "";
        }
        radio.trackInfoShoutcast   = "";
        radio.trackInfoDescription = item.description;
        // Every field is set before the scroll position is reset and dialog 2 is shown.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
