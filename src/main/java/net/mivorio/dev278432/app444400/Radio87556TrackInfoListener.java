package net.mivorio.dev278432.app444400;

final class Radio87556TrackInfoListener implements TrackInfoCallback {
    final /* synthetic */ Radio87556 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio87556TrackInfoListener(Radio87556 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The other dialog is removed before the track info dialog is prepared and shown, so only
        // one of them is ever visible.
        this.this$0.removeDialog(3);
        this.this$0.currentTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
