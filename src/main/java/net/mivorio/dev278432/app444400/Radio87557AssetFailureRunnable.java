package net.mivorio.dev278432.app444400;

final class Radio87557$17 implements Runnable {
   final Radio87557 outer;
   final AudioItem item;

   Radio87557$17(Radio87557 radio, AudioItem audioItem) {
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Radio87557.access$5300(this.outer);
      Radio87557.access$5500(this.outer);
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
      this.outer.trackComment = "";
      this.outer.trackDescription = this.item.description;
      Radio87557.access$5000(this.outer);
      this.outer.trackInfoAvailable = true;
      this.outer.showDialog(2);
   }
}
