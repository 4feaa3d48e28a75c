/*
 * Fallback path for one item on a Radio262837: it drops dialog 3, clears the pending task and
 * item, and fills every track-info field before dialog 2 is shown.
 */
package net.mivorio.dev278432.app444400;

/**
 * Opens dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * blank.
 */
final class Radio262837TrackInfoFallback implements Runnable
{
    final Radio262837 radio;
    final AudioItem item;
    
    Radio262837TrackInfoFallback(final Radio262837 radio262837, final AudioItem item) {
        this.radio = radio262837;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Both references are cleared before any field is written, so nothing keeps the finished
        // task or its item.
        this.radio.trackInfoTask = null;
        this.radio.gettingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
