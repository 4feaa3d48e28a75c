/*
 * TrackInfoCallback for a Radio121364 screen. When a lookup returns, it removes dialog 3 and drops
 * infoTask, copies artist, album and year from the result or blanks them when the result is null,
 * blanks the shoutcast field, resets the scroll offset, clears trackInfoItem and then opens dialog
 * 2 with the new fields.
 */
package net.mivorio.dev278432.app444400;

/**
 * Fills the track fields from a lookup result. Title and description always come from the item,
 * not from trackInfo.
 */
final class Radio121364TrackInfoListener implements TrackInfoCallback {
    final Radio121364 radio;
    final AudioItem item;

    Radio121364TrackInfoListener(Radio121364 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.infoTask = null;

        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when the dialog is shown.
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
