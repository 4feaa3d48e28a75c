package net.mivorio.dev278432.app444400;

final class Radio87565TrackInfoFallback
implements Runnable {
    final /* synthetic */ Radio87565 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio87565TrackInfoFallback(Radio87565 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        this.val$item = audioitem;

    }

    @Override
    public final void run() {
        // Shows the same dialog as the lookup callback, but without looking anything up. Only
        // title and description come from the item, and every other field is blanked.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
