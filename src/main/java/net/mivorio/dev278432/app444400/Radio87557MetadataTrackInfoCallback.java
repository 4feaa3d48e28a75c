package net.mivorio.dev278432.app444400;

final class Radio87557$16 implements TrackInfoCallback {
   final Radio87557 outer;
   final AudioItem item;

   Radio87557$16(Radio87557 radio, AudioItem audioItem) {
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
      this.outer.removeDialog(3);
      Radio87557.access$5300(this.outer);
      this.outer.trackTitle = this.item.title;
      if(info != null) {
         this.outer.trackArtist = info.artist;
         this.outer.trackAlbum = info.album;
         this.outer.trackYear = info.year;
      } else {
         this.outer.trackArtist = "";
         this.outer.trackAlbum = "";
         this.outer.trackYear = "";
      }

      this.outer.trackComment = "";
      this.outer.trackDescription = this.item.description;
      Radio87557.access$5000(this.outer);
      this.outer.trackInfoAvailable = true;
      Radio87557.access$5500(this.outer);
      this.outer.showDialog(2);
   }
}
