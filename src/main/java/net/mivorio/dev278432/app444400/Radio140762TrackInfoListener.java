/*
 * Callback for a track info lookup on one Radio140762 item. It removes dialog 3, drops the
 * activity's info task, and writes the item's title and description together with the result's
 * artist, album and year into the activity's fields. The Shoutcast text is always blanked here,
 * and dialog 2 is shown only after every field, the scroll offset and the showing flag are set.
 */
package net.mivorio.dev278432.app444400;

final class Radio140762TrackInfoListener implements TrackInfoCallback {
    final AudioItem item;
    final Radio140762 radio;

    Radio140762TrackInfoListener(Radio140762 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
      // Earlier track info is cleared before the new fields are filled.
      this.radio.removeDialog(3);
      this.radio.infoTask = null;
      this.radio.trackInfoTitle = this.item.title;
      // A null info still opens the dialog, with empty artist, album and year, so only the title
      // and description show.
      if (info != null) {
        this.radio.trackInfoArtist = info.artist;
        this.radio.trackInfoAlbum = info.album;
        this.radio.trackInfoYear = info.year;
      } else {
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
      }
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // The scroll position is reset before the flag is set and the pending track cleared, so the
      // dialog opens on complete values.
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.pendingTrack = null;
      this.radio.showDialog(2);
    }
  }
