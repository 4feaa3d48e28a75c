package net.mivorio.dev278432.app444400;

final class Radio87551$17 implements Runnable {
    final Radio87551 outer;
    final AudioItem item;
    
    Radio87551$17(Radio87551 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Used when no track info is available. Only the title and description come from the item,
        // and the other fields are cleared before showDialog(2).
        outer.removeDialog(3);
        Radio87551.access$5300(outer);
        Radio87551.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio87551.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
