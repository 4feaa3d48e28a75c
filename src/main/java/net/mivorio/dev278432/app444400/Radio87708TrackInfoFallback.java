/*
 * Runnable that opens dialog 2 on Radio87708 for an item without lookup data. It drops infoTask
 * and currentItem before filling the fields, so both are null by the time showDialog(2) runs. It
 * also sets trackInfoScrollY to 0 and showingTrackInfo to true.
 */
package net.mivorio.dev278432.app444400;

final class Radio87708TrackInfoFallback
  implements Runnable
{
  final Radio87708 radio;
  final AudioItem item;

  Radio87708TrackInfoFallback(Radio87708 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same display as the track-info callback with null info. Only title and description come from
    // the item.
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    this.radio.currentItem = null;
    // All other text fields are blanked so nothing from an earlier track stays visible.
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
