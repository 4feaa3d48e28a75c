package net.mivorio.dev278432.app444400;

final class Radio114519TrackInfoFallback implements Runnable {

    final Radio114519 this$0;
    final AudioItem val$item;

    Radio114519TrackInfoFallback(Radio114519 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.metadataLoader = null;
        this$0.pendingTrack = null;
        this$0.trackInfoTitle = val$item.title;
        // No info is available on this path, so every field the item does not supply is cleared to
        // an empty string.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
