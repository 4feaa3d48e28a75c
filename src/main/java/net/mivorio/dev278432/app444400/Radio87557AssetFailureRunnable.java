/*
 * Runnable that opens Radio87557's track info dialog for an item with no looked-up details.
 */
package net.mivorio.dev278432.app444400;

final class Radio87557AssetFailureRunnable implements Runnable {
   final Radio87557 outer;
   final AudioItem item;

   Radio87557AssetFailureRunnable(Radio87557 radio, AudioItem audioItem) {
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Both request references are cleared, so the request counts as finished.
      this.outer.metadataTask = null;
      this.outer.pendingTrackItem = null;
      this.outer.trackInfoTitle = this.item.title;
      // Artist, album, year and shoutcast are blanked so values from an earlier lookup do not
      // show. Only the title and description come from the item.
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
