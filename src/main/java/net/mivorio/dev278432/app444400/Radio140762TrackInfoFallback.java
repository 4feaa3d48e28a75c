package net.mivorio.dev278432.app444400;

/**
 * Shows the item's title and description with empty metadata, without any looked-up info.
 */
final class Radio140762TrackInfoFallback implements Runnable {
    final AudioItem val$item;
    final Radio140762 this$0;

    Radio140762TrackInfoFallback(Radio140762 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
    }

    @Override
    public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.infoTask = null;
      this.this$0.pendingTrack = null;
      // These fields are set after the pending track is cleared, as the callback with no info does.
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
    }
  }
