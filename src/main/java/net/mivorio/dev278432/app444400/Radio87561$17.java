package net.mivorio.dev278432.app444400;

final class Radio87561$17 implements Runnable {
    final Radio87561 this$0;
    final AudioItem val$item;

    Radio87561$17(Radio87561 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio87561.resetTrackInfoDialog(this.this$0);
        Radio87561.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$item.description;
        Radio87561.updateTrackInfoViews(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
