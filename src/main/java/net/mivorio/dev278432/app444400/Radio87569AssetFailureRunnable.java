package net.mivorio.dev278432.app444400;

final class Radio87569AssetFailureRunnable implements Runnable {
    final Radio87569 this$0;
    final AudioItem val$a;

    Radio87569AssetFailureRunnable(Radio87569 paramRadio87569, AudioItem paramAudioItem) {
        this$0 = paramRadio87569;
        val$a = paramAudioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
