package net.mivorio.dev278432.app444400;

final class Radio87561$16 implements TrackInfoCallback {
    final Radio87561 this$0;
    final AudioItem val$item;

    Radio87561$16(Radio87561 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio87561.resetTrackInfoDialog(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$item.description;
        Radio87561.updateTrackInfoViews(this.this$0);
        this.this$0.trackInfoShown = true;
        Radio87561.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
