package net.mivorio.dev278432.app444400;

final class Radio87565TrackInfoListener
implements TrackInfoCallback {
    final /* synthetic */ Radio87565 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio87565TrackInfoListener(Radio87565 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        this.val$item = audioitem;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the fetched details.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared for this kind of item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so dialog creation sees it.
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
