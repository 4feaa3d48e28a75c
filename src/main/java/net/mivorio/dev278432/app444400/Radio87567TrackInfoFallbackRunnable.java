/*
 * Runnable for Radio87567 that ends a track info lookup which produced no tags. It clears infoTask
 * and gettingTrackInfo, fills the fields from the item's title and description with the rest
 * blank, resets the scroll and shows dialog 2.
 */
package net.mivorio.dev278432.app444400;

final class Radio87567TrackInfoFallbackRunnable implements Runnable {

  final Radio87567 radio;
  final AudioItem item;

  Radio87567TrackInfoFallbackRunnable(Radio87567 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.infoTask = null;
    radio.gettingTrackInfo = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
