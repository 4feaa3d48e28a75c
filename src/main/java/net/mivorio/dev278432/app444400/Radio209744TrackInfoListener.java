/*
 * Callback for a Radio209744 activity that turns a track tag lookup for one item into dialog 2. It
 * removes progress dialog 3 and clears infoTask, fills the track info fields from the result and
 * the item, resets the scroll offset, clears trackInfoItem and then shows the dialog.
 */
package net.mivorio.dev278432.app444400;

final class Radio209744TrackInfoListener
  implements TrackInfoCallback
{
  final Radio209744 radio;
  final AudioItem item;

  Radio209744TrackInfoListener(Radio209744 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    radio.infoTask = null;

    radio.trackInfoTitle = item.title;
    // Without track info, artist, album and year are cleared so values from an earlier item do
    // not show.
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    // The shoutcast text is blanked for every tag result, whatever the lookup returned.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    // Set before showDialog(2) so the dialog is built in track-info mode.
    radio.showingTrackInfo = true;
    radio.trackInfoItem = null;
    radio.showDialog(2);
  }
}
