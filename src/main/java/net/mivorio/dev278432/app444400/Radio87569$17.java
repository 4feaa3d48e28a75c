package net.mivorio.dev278432.app444400;

final class Radio87569$17 implements Runnable {
    final Radio87569 this$0;
    final AudioItem val$a;

    Radio87569$17(Radio87569 paramRadio87569, AudioItem paramAudioItem) {
        this$0 = paramRadio87569;
        val$a = paramAudioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio87569.access$5300(this$0);
        Radio87569.access$5500(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Radio87569.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
