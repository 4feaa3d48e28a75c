/*
 * Callback run with the result of a track-info lookup for the captured item. It removes dialog 3
 * and clears the radio's task. It copies title and description from the item and artist, album and
 * year from the result, then opens dialog 2.
 */
package net.mivorio.dev278432.app444400;

/**
 * Fills the track fields from the looked-up info and falls back to blanks when the lookup returns
 * nothing.
 */
final class Radio157340TrackInfoLoadedCallback implements TrackInfoCallback
{
  final Radio157340 radio;
  final AudioItem item;

  Radio157340TrackInfoLoadedCallback(Radio157340 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.radio.removeDialog(3);
    // The task is cleared first, before the fields below are set.
    this.radio.infoTask = null;
    this.radio.trackInfoTitle = this.item.title;

    if (info != null)
    {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    }
    else
    {
      // A null info still shows the dialog, with the item's title and description and blank
      // metadata.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Shoutcast text is blanked whether or not a result arrived.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // Offset goes back to zero so the dialog does not keep the previous item's position.
    this.radio.trackInfoScrollY = 0;
    // Set before the pending item is cleared and the dialog shown.
    this.radio.showingTrackInfo = true;
    this.radio.pendingItem = null;
    // Opened last, once every field and flag is set.
    this.radio.showDialog(2);
  }
}
