/*
 * Takes a track-info lookup result for one audio item and copies it, with the item's title and
 * description, into the Radio87701's trackInfo fields. It then shows dialog 2 from those fields.
 */
package net.mivorio.dev278432.app444400;

final class Radio87701TrackInfoListener implements TrackInfoCallback {
   final Radio87701 radio;
   final AudioItem item;

   Radio87701TrackInfoListener(Radio87701 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown. When trackInfo is null, artist, album and
      // year are blanked so values from the previous track do not show. Shoutcast is always
      // cleared.
      this.radio.removeDialog(3);
      this.radio.infoTask = null;
      // The title always comes from the item rather than from trackInfo, so it is set even when
      // the lookup returned nothing.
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
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.currentItem = null;
      // showDialog runs last so that every field set above is already in place.
      this.radio.showDialog(2);
   }
}
