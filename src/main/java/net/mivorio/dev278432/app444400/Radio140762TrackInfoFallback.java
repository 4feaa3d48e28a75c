/*
 * Runnable posted so the track info dialog still opens for the captured item when no lookup result
 * exists. It drops the activity's info task and pending track first, then fills every field the
 * dialog reads, resetting the scroll offset and raising the showing flag before dialog 2 is shown.
 */
package net.mivorio.dev278432.app444400;

/**
 * Shows the item's title and description with empty metadata, without any looked-up info.
 */
final class Radio140762TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Radio140762 radio;

    Radio140762TrackInfoFallback(Radio140762 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void run() {
      this.radio.removeDialog(3);
      this.radio.infoTask = null;
      this.radio.pendingTrack = null;
      // These fields are set after the pending track is cleared, as the callback with no info does.
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
    }
  }
