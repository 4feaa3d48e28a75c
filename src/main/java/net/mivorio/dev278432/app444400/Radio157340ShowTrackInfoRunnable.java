/*
 * Runnable that closes dialog 3, drops the radio's lookup task and pending item, writes the item's
 * fields into the radio and opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

/**
 * Shows the item's own title and description with no lookup. The other metadata stays blank.
 */
final class Radio157340ShowTrackInfoRunnable implements Runnable
{
  final Radio157340 radio;
  final AudioItem item;

  Radio157340ShowTrackInfoRunnable(Radio157340 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    this.radio.pendingItem = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    // Shoutcast text is blanked as well, so nothing from an earlier item remains on screen.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
