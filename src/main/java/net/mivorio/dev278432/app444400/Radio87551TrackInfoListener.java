/*
 * Applies a lookup result for one item to Radio87551's track info fields and then opens dialog 2.
 * The title and description come from the captured item rather than the result, and
 * trackInfoShoutcast is always blanked on this path. trackInfoTask and trackInfoItem are both
 * cleared, so the request no longer counts as pending.
 */
package net.mivorio.dev278432.app444400;

final class Radio87551TrackInfoListener implements TrackInfoCallback {
    final Radio87551 outer;
    final AudioItem item;
    
    Radio87551TrackInfoListener(Radio87551 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first. With a null trackInfo, artist, album and year become empty
        // strings rather than null. Every field is assigned before showDialog(2).
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        if(trackInfo != null) {
	        outer.trackInfoArtist = trackInfo.artist;
	        outer.trackInfoAlbum = trackInfo.album;
	        outer.trackInfoYear = trackInfo.year;
        } else {
	        outer.trackInfoArtist = "";
	        outer.trackInfoAlbum = "";
	        outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }
}
