package net.mivorio.dev278432.app444400;

final class Radio87565$17
implements Runnable {
    final /* synthetic */ Radio87565 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio87565$17(Radio87565 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        this.val$item = audioitem;

    }

    @Override
    public final void run() {
        // Shows the same dialog as the lookup callback, but without looking anything up. Only
        // title and description come from the item, and every other field is blanked.
        this.this$0.removeDialog(3);
        Radio87565.access$5300(this.this$0);
        Radio87565.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio87565.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
