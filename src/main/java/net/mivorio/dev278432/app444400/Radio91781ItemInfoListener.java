/*
 * Receives the TrackInfoCallback result for one AudioItem and fills Radio91781's trackInfo fields
 * for dialog 2. Title and description always come from the captured item. Artist, album and year
 * come from the result when it is non-null, and the shoutcast text is always blank.
 */
package net.mivorio.dev278432.app444400;

final class Radio91781ItemInfoListener implements TrackInfoCallback
{
  final AudioItem item;
  final Radio91781    radio;

  Radio91781ItemInfoListener(final Radio91781 activity, final AudioItem audioitem)
  {
    radio = activity;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    // Removes dialog 3 and clears the finished task before filling in new values.
    radio.removeDialog(3);
    radio.infoTask = null;
    radio.trackInfoTitle = item.title;

    // With no track info the artist, album and year are blank.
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

    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // Reset to 0 each time new contents are filled in.
    radio.trackInfoScrollY = 0;
    // Set before the pending item is cleared and dialog 2 is shown.
    radio.showingTrackInfo = true;
    radio.pendingTrackItem = null;
    radio.showDialog(2);
  }
}
