package net.mivorio.dev278432.app444400;

final class Radio87551$16 implements TrackInfoCallback {
    final Radio87551 outer;
    final AudioItem item;
    
    Radio87551$16(Radio87551 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first. With a null trackInfo, artist, album and year become empty
        // strings rather than null. Every field is assigned before showDialog(2).
        outer.removeDialog(3);
        Radio87551.access$5300(outer);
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
        Radio87551.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio87551.access$5500(outer);
        outer.showDialog(2);
    }
}
