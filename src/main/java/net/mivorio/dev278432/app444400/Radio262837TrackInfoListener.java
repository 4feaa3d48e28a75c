/*
 * Receives the result of a track info lookup for one AudioItem. It copies that result, together
 * with the item's own title and description, into the Radio262837 activity's track info fields,
 * then opens dialog 2. The activity and the item are fixed at construction.
 */
package net.mivorio.dev278432.app444400;

final class Radio262837TrackInfoListener implements TrackInfoCallback
{
    final Radio262837 radio;
    final AudioItem item;
    
    Radio262837TrackInfoListener(final Radio262837 radio262837, final AudioItem item) {
        this.radio = radio262837;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 opens.
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The scroll offset restarts at 0, so the dialog for a new track opens at the top rather
        // than where the last one was left.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.gettingTrackItem = null;
        this.radio.showDialog(2);
    }
}
