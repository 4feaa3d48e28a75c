/*
 * Runnable that opens Radio140763's track info dialog for one item when no lookup result is
 * available. It removes dialog 3, drops the info task and pending item, writes blank metadata
 * around the item's own title and description, resets the scroll offset and sets the showing flag.
 */
package net.mivorio.dev278432.app444400;

final class Radio140763TrackInfoFallback
  implements Runnable
{
  final Radio140763 radio;
  final AudioItem item;

  Radio140763TrackInfoFallback(Radio140763 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same display path as the callback, but without lookup data, so only title and description
    // are filled.
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    this.radio.trackInfoItem = null;
    this.radio.trackTitle = this.item.title;
    this.radio.trackArtist = "";
    this.radio.trackAlbum = "";
    this.radio.trackYear = "";
    this.radio.trackShoutcast = "";
    // All fields must be set before the dialog opens and shows them.
    this.radio.trackDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
