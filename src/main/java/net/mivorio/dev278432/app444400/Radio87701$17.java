package net.mivorio.dev278432.app444400;

final class Radio87701$17 implements Runnable {
   final Radio87701 radio;
   final AudioItem item;

   Radio87701$17(Radio87701 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // This is the same sequence as when track info arrives, but with no track info: everything
      // except title and description is blanked before dialog 2 is shown.
      this.radio.removeDialog(3);
      Radio87701.access$5300(this.radio);
      Radio87701.access$5500(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio87701.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
