package net.mivorio.dev278432.app444400;

/**
 * Fallback that shows only the item's own title and description. Unlike the listener callback, it
 * clears the pending item before setting the fields.
 */
final class Radio87556TrackInfoFallback implements Runnable {
    final /* synthetic */ Radio87556 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio87556TrackInfoFallback(Radio87556 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.currentTask = null;
        this.this$0.pendingItem = null;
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
