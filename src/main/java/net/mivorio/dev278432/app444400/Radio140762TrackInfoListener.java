package net.mivorio.dev278432.app444400;

final class Radio140762TrackInfoListener implements TrackInfoCallback {
    final AudioItem val$item;
    final Radio140762 this$0;

    Radio140762TrackInfoListener(Radio140762 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
      // Earlier track info is cleared before the new fields are filled.
      this.this$0.removeDialog(3);
      this.this$0.infoTask = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null info still opens the dialog, with empty artist, album and year, so only the title
      // and description show.
      if (info != null) {
        this.this$0.trackInfoArtist = info.artist;
        this.this$0.trackInfoAlbum = info.album;
        this.this$0.trackInfoYear = info.year;
      } else {
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      // The scroll position is reset before the flag is set and the pending track cleared, so the
      // dialog opens on complete values.
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.pendingTrack = null;
      this.this$0.showDialog(2);
    }
  }
