/*
 * Receives a lookup result for the item captured at construction and fills Radio140763's track
 * fields. Title and description always come from that item; artist, album and year come from the
 * result, or are blanked for a null result. The Shoutcast field is always blanked and the scroll
 * offset reset to 0, and dialog 2 opens last, after the pending item is cleared.
 */
package net.mivorio.dev278432.app444400;

final class Radio140763TrackInfoListener
  implements TrackInfoCallback
{
  final Radio140763 radio;
  final AudioItem item;

  Radio140763TrackInfoListener(Radio140763 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. The task is cleared and the fields refilled
    // before the dialog reads them.
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    this.radio.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackArtist = trackInfo.artist;
      this.radio.trackAlbum = trackInfo.album;
      this.radio.trackYear = trackInfo.year;
    }
    else
    {
      // Without trackInfo the fields are blanked so values from the previous track do not show.
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
    }
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.trackInfoItem = null;
    // showingTrackInfo is set and the pending item cleared before the dialog opens.
    this.radio.showDialog(2);
  }
}
