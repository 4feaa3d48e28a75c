package net.mivorio.dev278432.app444400;

final class Radio87701$16 implements TrackInfoCallback {
   final Radio87701 radio;
   final AudioItem item;

   Radio87701$16(Radio87701 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown. When trackInfo is null, artist, album and
      // year are blanked so values from the previous track do not show. Shoutcast is always
      // cleared.
      this.radio.removeDialog(3);
      Radio87701.access$5300(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      if (trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio87701.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      Radio87701.access$5500(this.radio);
      this.radio.showDialog(2);
   }
}
