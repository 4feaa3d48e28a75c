/*
 * Runnable that finishes a Radio87551 track info request for one item without looked-up details.
 * Clearing trackInfoTask and trackInfoItem marks the request as over. Resetting trackInfoScrollY
 * opens the new dialog at the top instead of at an old offset.
 */
package net.mivorio.dev278432.app444400;

final class Radio87551TrackInfoFallback implements Runnable {
    final Radio87551 outer;
    final AudioItem item;
    
    Radio87551TrackInfoFallback(Radio87551 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Used when no track info is available. Only the title and description come from the item,
        // and the other fields are cleared before showDialog(2).
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
