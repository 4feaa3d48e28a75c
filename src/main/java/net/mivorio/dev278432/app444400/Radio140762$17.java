package net.mivorio.dev278432.app444400;

/**
 * Shows the item's title and description with empty metadata, without any looked-up info.
 */
final class Radio140762$17 implements Runnable {
    final AudioItem val$item;
    final Radio140762 this$0;

    Radio140762$17(Radio140762 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
    }

    @Override
    public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfoState();
      this.this$0.refreshTrackInfoView();
      // These fields are set after the refresh, so the view is not refreshed with them here.
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.prepareTrackInfoFields();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
    }
  }
