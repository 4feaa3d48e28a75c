package net.mivorio.dev278432.app444400;

final class Radio114519TrackInfoListener implements TrackInfoCallback {

    final Radio114519 this$0;
    final AudioItem val$item;

    Radio114519TrackInfoListener(Radio114519 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown below.
        this$0.removeDialog(3);
        this$0.metadataLoader = null;
        this$0.trackInfoTitle = val$item.title;
        // With no info, artist, album and year are cleared to empty strings, so values from an
        // earlier item never show. Title and description always come from the item.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2).
        this$0.showingTrackInfo = true;
        this$0.pendingTrack = null;
        this$0.showDialog(2);
    }
}
