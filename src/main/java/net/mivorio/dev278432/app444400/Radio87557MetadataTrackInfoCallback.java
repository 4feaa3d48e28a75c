/*
 * Applies one lookup result to Radio87557's track info fields and opens dialog 2. A null result
 * blanks artist, album and year instead of leaving an earlier track's values. The title and
 * description always come from the captured item. metadataTask and pendingTrackItem are cleared,
 * so the request is over.
 */
package net.mivorio.dev278432.app444400;

final class Radio87557MetadataTrackInfoCallback implements TrackInfoCallback {
   final Radio87557 outer;
   final AudioItem item;

   Radio87557MetadataTrackInfoCallback(Radio87557 radio, AudioItem audioItem) {
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
      this.outer.removeDialog(3);
      this.outer.metadataTask = null;
      this.outer.trackInfoTitle = this.item.title;
      if(info != null) {
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
         this.outer.trackInfoYear = info.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.pendingTrackItem = null;
      this.outer.showDialog(2);
   }
}
