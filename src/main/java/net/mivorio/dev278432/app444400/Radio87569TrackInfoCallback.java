package net.mivorio.dev278432.app444400;

final class Radio87569TrackInfoCallback implements TrackInfoCallback {
    final Radio87569 this$0;
    final AudioItem val$a;

    Radio87569TrackInfoCallback(Radio87569 paramRadio87569, AudioItem paramAudioItem) {
        this$0 = paramRadio87569;
        val$a = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        // Dialog 3 is removed before dialog 2 shows the details.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoTitle = val$a.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (paramTrackInfo != null) {
            this$0.trackInfoArtist = paramTrackInfo.artist;
            this$0.trackInfoAlbum = paramTrackInfo.album;
            this$0.trackInfoYear = paramTrackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for this kind of item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }
}
