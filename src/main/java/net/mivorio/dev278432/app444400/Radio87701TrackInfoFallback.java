/*
 * Runnable that shows track info for one audio item on a Radio87701 when no lookup result is
 * available, using only the item's title and description.
 */
package net.mivorio.dev278432.app444400;

final class Radio87701TrackInfoFallback implements Runnable {
   final Radio87701 radio;
   final AudioItem item;

   Radio87701TrackInfoFallback(Radio87701 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // This is the same sequence as when track info arrives, but with no track info: everything
      // except title and description is blanked before dialog 2 is shown.
      this.radio.removeDialog(3);
      // Drops the radio's references to the pending task and the current item before the dialog
      // opens.
      this.radio.infoTask = null;
      this.radio.currentItem = null;
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // Resets the stored scroll offset to 0 for the new content.
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
