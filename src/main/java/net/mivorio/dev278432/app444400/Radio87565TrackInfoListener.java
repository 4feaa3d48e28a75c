/*
 * Callback for a track info lookup on one audio item. It clears trackInfoTask and trackInfoItem,
 * copies the result into the Radio87565 track info fields and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio87565TrackInfoListener
implements TrackInfoCallback {
    final /* synthetic */ Radio87565 radio;
    final /* synthetic */ AudioItem item;

    Radio87565TrackInfoListener(Radio87565 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the fetched details.
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result is accepted: artist, album and year become empty strings instead of
        // keeping an earlier item's values.
        if (trackinfo != null) {
            this.radio.trackInfoArtist = trackinfo.artist;
            this.radio.trackInfoAlbum = trackinfo.album;
            this.radio.trackInfoYear = trackinfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Always cleared for this kind of item.
        this.radio.trackInfoShoutcast = "";
        // Description, like title, comes from the captured item, not from the lookup result.
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so dialog creation sees it.
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
